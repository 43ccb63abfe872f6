/*
 * Supplies scanner rules to the shared log parser: the text after "ERROR: " on a Sonar-section
 * line is an error, and nothing extra is collected.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import scala.util.matching.Regex

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

class SonarScannerLogParser(buildLogger: BuildLogger) extends SonarLogParser(buildLogger) {

  override protected def getErrorLineRegex: Regex = ".*ERROR: (.*)".r

  override protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String] = Nil

}
