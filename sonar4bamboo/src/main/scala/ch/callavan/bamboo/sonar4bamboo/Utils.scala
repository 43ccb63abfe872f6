/*
 * Helpers for a Bamboo plugin: comparing the running Bamboo version, reading the branch and other
 * build variables, treating blank settings as unset, trimming prefixes, suffixes and a base
 * directory from paths, and recognising the end-task plugin keys. getBuildVariables supplies the
 * map that getCurrentGitBranch reads, and stripBasedir relies on the implicit PrefixSuffixString
 * conversion for its final step.
 */
package ch.callavan.bamboo.sonar4bamboo

import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.util.BuildUtils
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionContext}
import org.apache.maven.artifact.versioning.DefaultArtifactVersion

import scala.jdk.CollectionConverters.MapHasAsScala
import scala.language.implicitConversions

object Utils {

  /**
    * Compares the current Bamboo version with `version`
    *
    * @param version The version in the major-minor-patch notation, e.g. 5.15.5, which is compared with the current
    *                Bamboo version
    * @return `true` if the current Bamboo version is greater than or equal to `version`
    */
  def isBambooVersionGreaterOrEqual(version: String): Boolean = {
    def currentBambooVersion = new DefaultArtifactVersion(BuildUtils.getCurrentVersion)

    // Both sides are parsed as Maven artifact versions, so running 6.0 against "5.15.5" compares
    // positive and yields true.
    currentBambooVersion.compareTo(new DefaultArtifactVersion(version)) >= 0
  }

  def getCurrentGitBranch(customVariableContext: CustomVariableContext): Option[String] = {
    val variables = getBuildVariables(customVariableContext)

    // The "branch" variable wins over "branchName". The result is None when neither exists.
    variables.get("planRepository.branch").orElse(variables.get("planRepository.branchName")).map(_.getValue)
  }

  def getValueIfConfigured(valueOpt: Option[String]): Option[String] = valueOpt match {
    // A whitespace-only value counts as unconfigured, but a kept value is returned untrimmed.
    case Some(value) if value.trim.nonEmpty => Option(value)
    case _ => None
  }

  def getBuildVariables(customVariableContext: CustomVariableContext): Map[String, VariableDefinitionContext] =
    // The Java map is copied into an immutable Scala map, so later changes to the context are not
    // seen.
    customVariableContext.getVariableContexts.asScala.toMap

  class PrefixSuffixString(str: String) {
    def -(suffix: String): String =
      // For example, "a.txt" - ".txt" gives "a". A string without the suffix comes back unchanged.
      if (str.endsWith(suffix)) str.substring(0, str.length - suffix.length) else str

    /**
     * The name ends in a colon, so the operator is right-associative: "/" -: s strips a leading
     * "/" from s.
     */
    def -:(prefix: String): String =
      if (str.startsWith(prefix)) str.substring(prefix.length, str.length) else str
  }

  object PrefixSuffixString {
    implicit def string2PrefixSuffixString(str: String): PrefixSuffixString = new PrefixSuffixString(str)
  }

  def stripBasedir(diffFilePath: String, baseDir: String): String = {
    import PrefixSuffixString.string2PrefixSuffixString

    // Only the first occurrence is removed, wherever it sits. For example, "/home/x/src/A.scala"
    // with base "/home/x" becomes "/src/A.scala" and then "src/A.scala".
    val idx = diffFilePath.indexOf(baseDir)
    if (idx >= 0) {
      val result = new StringBuffer(diffFilePath).replace(idx, idx + baseDir.length, "")
      "/" -: result.toString
    } else {
      diffFilePath
    }
  }

  /**
   * Only the MSBuild and dotnet end-task keys match.
   */
  def isMSBuildEndTask(taskContext: TaskContext): Boolean = {
    taskContext.getPluginKey match {
      case "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.msbuildendtask" => true
      case "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.dotnetendtask" => true
      case _ => false
    }
  }

}
