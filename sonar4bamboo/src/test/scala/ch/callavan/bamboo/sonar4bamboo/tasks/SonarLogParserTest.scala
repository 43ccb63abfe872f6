/*
 * Runs the scanner and Maven log parsers over the same entry lists. Each parser returns a triple:
 * the error messages, the last result URL and the last compute-engine task id. Errors count only
 * after the "INFO: Scanner for SonarQube" line and stop after the issue-notification post-job. The
 * scanner parser reads "ERROR:" lines and the Maven parser reads "[ERROR]" lines, and a missing
 * URL is reported to the logger.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.{LogEntry, SimpleLogEntry}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host.SimpleBuildLogger

import scala.jdk.CollectionConverters._

class SonarLogParserTest {
  private def log(lines: String*): List[LogEntry] = lines.map(new SimpleLogEntry(_)).toList

  @Test def errorsCountFromTheFirstSonarLineWithEachParsersMarker(): Unit = {
    // Both early errors come before the scanner line, so neither parser reports them; each parser
    // strips its own marker and keeps the rest of the line.
    val lines = log("ERROR: early", "[ERROR] early", "INFO: Scanner for SonarQube", "ERROR: scanner failed", "[ERROR] maven failed")
    assertEquals(List("scanner failed"), new SonarScannerLogParser(null).parseLog(lines)._1)
    assertEquals(List("maven failed"), new SonarMavenLogParser(null).parseLog(lines)._1)
  }

  @Test def sonarSectionEndsAfterSendIssueNotificationsPostJob(): Unit = {
    val lines = log("INFO: Scanner for SonarQube",
      "INFO: Executing post-job org.sonar.plugins.core.issue.notification.SendIssueNotificationsPostJob", "ERROR: late")
    // "ERROR: late" follows the SendIssueNotificationsPostJob line, so it falls outside the
    // counted section.
    assertEquals(Nil, new SonarScannerLogParser(null).parseLog(lines)._1)
  }

  @Test def lastVisitUrlAndTaskIdWinAndAMissingUrlIsLogged(): Unit = {
    val logger = new SimpleBuildLogger
    val (_, url, task) = new SonarScannerLogParser(logger).parseLog(log("INFO: Scanner for SonarQube",
      "INFO: ANALYSIS SUCCESSFUL, you can find the results at: http://h/dashboard?id=a",
      "INFO: More about the report processing at http://h/api/ce/task?id=T1",
      "INFO: ANALYSIS SUCCESSFUL, you can browse http://h/dashboard?id=b",
      "INFO: More about the report processing at http://h/api/ce/task?id=T2"))
    // Both dashboard URLs and both task ids are read, and the later of each replaces the earlier.
    assertEquals((Some("http://h/dashboard?id=b"), Some("T2")), (url, task))
    // Finding a URL writes nothing, so the logger is still empty before the failing run below.
    assertTrue(logger.getLogEntries.isEmpty)
    val (_, noUrl, noTask) = new SonarScannerLogParser(logger).parseLog(log("INFO: Scanner for SonarQube", "INFO: EXECUTION FAILURE"))
    assertEquals((None, None), (noUrl, noTask))
    assertEquals(List("SONAR4BAMBOO: was not able to find a SonarQube result URL"), logger.getLogEntries.asScala.map(_.getLog).toList)
  }
}
