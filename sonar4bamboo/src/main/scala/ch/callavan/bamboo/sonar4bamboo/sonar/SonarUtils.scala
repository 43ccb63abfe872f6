package ch.callavan.bamboo.sonar4bamboo.sonar

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import com.atlassian.bamboo.task.TaskContext

import scala.collection.mutable.ListBuffer

object SonarUtils {

  // letters, digits and these characters are all SonarQube allows in a key
  private val LegalKeyChar = "[a-zA-Z0-9_.:-]"

  /**
   * "http://host/dashboard?id=a%3Ab&branch=x" gives "a:b".
   */
  def extractProjectKeyFromVisitUrl(visitUrl: String): String = {
    val key = visitUrl.substring(visitUrl.indexOf("?id=") + "?id=".length).takeWhile(_ != '&')
    URLDecoder.decode(key, StandardCharsets.UTF_8)
  }

  /**
   * "feature/x y" with "-" gives "feature-x-y".
   */
  def escapeInvalidBranchCharacters(branch: String, replacement: String): String =
    branch.map(c => if (c.toString.matches(LegalKeyChar)) c.toString else replacement).mkString

  def isLegalBranchNameReplacement(replacement: String): Boolean =
    replacement.forall(_.toString.matches(LegalKeyChar))

  /**
   * Adds -Dkey=value, or /d:key=value for the msbuild and dotnet tasks, when the value is set and
   * not blank.
   */
  def addToCommandIfDefined(taskContext: TaskContext, key: String, value: String, params: ListBuffer[String]): Unit =
    if (Option(value).exists(_.trim.nonEmpty)) {
      val pluginKey = taskContext.getPluginKey
      val usesMsBuildSyntax = pluginKey.startsWith("ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.msbuild") ||
        pluginKey.startsWith("ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.dotnet")
      params += s"${if (usesMsBuildSyntax) "/d:" else "-D"}$key=$value"
    }

  def addToCommandIfDefined(taskContext: TaskContext)(key: String, value: String)(params: ListBuffer[String])(using DummyImplicit): Unit =
    addToCommandIfDefined(taskContext, key, value, params)

}
