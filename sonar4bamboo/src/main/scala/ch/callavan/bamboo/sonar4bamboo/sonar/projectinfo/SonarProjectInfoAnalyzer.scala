/*
 * Resolves the Sonar project key and name for a Bamboo task. Each field comes from its dedicated
 * task setting, or else from a -D or /d: switch in the additional properties, with Bamboo
 * variables substituted. Failing that, a build-file analyzer chosen by the task's plugin key
 * supplies it. A missing key fails the task, while a missing name becomes an empty string.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar.projectinfo

import java.util.regex.Pattern
import java.util.regex.Pattern.compile

import ch.callavan.bamboo.sonar4bamboo.Utils._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.bamboo.task.{TaskContext, TaskException}
import com.atlassian.bamboo.variable.CustomVariableContext

class SonarProjectInfoAnalyzer(customVariableContext: CustomVariableContext) extends Logging {

  /**
   * Captures the non-whitespace value after -Dsonar.projectKey= or /d:sonar.projectKey=, e.g. "-X
   * -Dsonar.projectKey=a:b -e" yields "a:b".
   */
  private val ProjectKeyP: Pattern = compile(""".*?(?:-D|\/d:)sonar\.projectKey=([^\s]+).*""")
  private val ProjectNameP: Pattern = compile(""".*?(?:-D|\/d:)sonar\.projectName=([^\s]+).*""")

  def getProjectKeyFromConfig(configurationMap: java.util.Map[String, String]): Option[String] =
    getSonarFieldValue(configurationMap, SonarProjectKeyField, ProjectKeyP)

  def analyzeProjectInfo(taskContext: TaskContext): ProjectInfo = {
    // Lazy so build files are scanned only if a field is missing from the config, and at most once
    // for both fields.
    lazy val projectInfoFromBuild: Option[ProjectInfo] = deduceProjectInfoFromBuild(taskContext)

    val config = taskContext.getConfigurationMap

    // First, try to get sonar.projectKey from task config or additional properties
    ProjectInfo(
      key = getSonarFieldValue(config, SonarProjectKeyField, ProjectKeyP)
        // Otherwise: try to deduce project key from analysis of project files
        .orElse(projectInfoFromBuild.map(_.key))
        // If it still can't be determined, fail the build
        .getOrElse(throwMissingProjectKey()),
      // project name: Option[String]
      name = getSonarFieldValue(config, SonarProjectNameField, ProjectNameP)
        .orElse(projectInfoFromBuild.flatMap(_.name))
        .orElse(Some(""))
    )
  }

  /**
   * Declared as String so it can sit in getOrElse; it never returns.
   */
  private def throwMissingProjectKey(): String =
    throw new TaskException(
      "Cannot deduce sonar.projectKey for this build. Please configure the project key in the Sonar task.")

  private def getSonarFieldValue(configurationMap: java.util.Map[String, String],
                                 fieldName: String,
                                 pattern: Pattern): Option[String] = {
    // The dedicated setting wins over the additional properties; variable substitution applies to
    // whichever value is found.
    getTaskSettingsOverride(configurationMap, fieldName)
      .orElse(getFromAdditionalParameters(configurationMap, pattern))
      .map(customVariableContext.substituteString)
  }

  private def getTaskSettingsOverride(configurationMap: java.util.Map[String, String],
                                      fieldName: String): Option[String] =
    getValueIfConfigured(Option(configurationMap.get(fieldName)))

  private def getFromAdditionalParameters(configurationMap: java.util.Map[String, String],
                                          pattern: Pattern): Option[String] =
    Option(configurationMap.get(AdditionalPropertiesField)).flatMap(additionalProps => {
      val patternMatch = pattern.matcher(additionalProps)
      // Only the first occurrence in the properties string is used.
      if (patternMatch.find() && patternMatch.groupCount() == 1) {
        Option(patternMatch.group(1))
      } else None
    })

  private def deduceProjectInfoFromBuild(taskContext: TaskContext): Option[ProjectInfo] = {

    // Both scanner plugin keys share one analyzer; any other task type yields no deduction.
    val analyzer: Option[ProjectBuildAnalyzer] = taskContext.getPluginKey match {
      case "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.sonarscannertask" => Some(new SonarScannerAnalyzer)
      case "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.sonarrunnertask"  => Some(new SonarScannerAnalyzer)
      case "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.maven3task"       => Some(new SonarMavenAnalyzer)
      case _                                                            => None
    }

    analyzer.flatMap(_.analyzeProject(taskContext))
  }

}
