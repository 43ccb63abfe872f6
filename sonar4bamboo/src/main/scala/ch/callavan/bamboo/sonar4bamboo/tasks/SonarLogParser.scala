package ch.callavan.bamboo.sonar4bamboo.tasks

import scala.util.matching.Regex

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

import ch.callavan.bamboo.sonar4bamboo.Logging

/** Parses Sonar task logs and finds the link to the SQ results page. */
abstract class SonarLogParser(buildLogger: BuildLogger) extends Logging {

  /**
   * Matched anywhere in the line; the captured URL runs to the end of the line.
   */
  private val SonarBrowseResultsUrl: Regex = "ANALYSIS SUCCESSFUL, you can (?:browse|find the results at:) (http.*)".r
  /**
   * The lazy match stops at the first "task?id=", and the id is everything after it to the end of
   * the line.
   */
  private val SonarTaskIdUrl: Regex = "More about the report processing at http.*?task\\?id=(.*)".r
  // we assume that when we yet find sonar in a line we just entered the "sonar section" of the build log
  private val SonarSectionStart: Regex = "(?i).*sonar.*".r

  /**
   * Returns the error messages, the results URL and the task id. A later matching line overwrites
   * an earlier URL or task id, so the last one found wins.
   */
  def parseLog(emittedLogLines: List[LogEntry]): (List[String], Option[String], Option[String]) = {
    val errorLines = collection.mutable.ListBuffer[String]()
    val SonarErrorLine = getErrorLineRegex
    // during build log parsing, we track whether we are in the "sonar section" of the log or not, starting from the
    // assumption we are not
    var isInSonarSection = false
    var visitUrl: Option[String] = None
    var taskId: Option[String] = None
    emittedLogLines foreach {
      l ⇒
        val logLine = l.getUnstyledLog
        // SendIssueNotificationsPostJob is the last job executed by the ScannerEngine, so after that there will be no
        // more Sonar related logs
        if (logLine.contains("org.sonar.plugins.core.issue.notification.SendIssueNotificationsPostJob")) {
          isInSonarSection = false
        }
        else if ((SonarSectionStart findFirstMatchIn logLine).isDefined) {
          isInSonarSection = true
        }

        if (isInSonarSection) {
          (SonarErrorLine findFirstMatchIn logLine).map {
            m ⇒ errorLines += m.group(1)
          }
          (SonarBrowseResultsUrl findFirstMatchIn logLine).foreach {
            m ⇒ visitUrl = Some(m.group(1))
          }
          (SonarTaskIdUrl findFirstMatchIn logLine).foreach {
            m ⇒ taskId = Some(m.group(1))
          }
        }
    }

    // These errors come from the whole log, not only the sonar section, and are appended after the
    // section errors.
    errorLines ++= getAdditionalErrors(emittedLogLines)

    visitUrl match {
      case Some(sonarResultUrl) ⇒ debug(s"Was able to find SonarQube result URL at $sonarResultUrl")
      // The build logger may be null, so the message is only written when one was given.
      case _ ⇒ Option(buildLogger).map {
        bl ⇒ bl.addBuildLogEntry("SONAR4BAMBOO: was not able to find a SonarQube result URL")
      }
    }

    (errorLines.toList, visitUrl, taskId)
  }

  protected def getErrorLineRegex: Regex

  protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String]

}
