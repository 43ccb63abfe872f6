/*
 * Wires Maven 3 into the generic Sonar task. It supplies a capability helper naming the mvn
 * executables and capability keys, a configurator and a log parser, and a task that runs the
 * sonar:sonar goal with quality gate checking on.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import scala.util.matching.Regex

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

class SonarMaven3CapabilityHelper extends SonarCapabilityHelper {
  override def getExecutableName: String = "mvn"
  override def getAlternativeExecutableName: String = "mvn.cmd"
  /**
   * The default key below is this key without its " Maven 3" suffix.
   */
  override def getCapabilityKey: String = "system.builder.mvn3.Maven 3"
  override def getDefaultCapabilityKey: String = "system.builder.mvn3"
}

class SonarMaven3TaskConfigurator extends SonarTaskConfigurator(new SonarMaven3CapabilityHelper)

class SonarMavenLogParser(buildLogger: BuildLogger) extends SonarLogParser(buildLogger) {

  /**
   * A line holding "[ERROR] " yields the text after it, so "[ERROR] Failed to execute goal" gives
   * "Failed to execute goal".
   */
  override protected def getErrorLineRegex: Regex = """\[ERROR\] (.+)""".r

  override protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String] = Nil
}

/** Runs the analysis with Maven's sonar goal. */
class SonarMaven3Task(processService: ProcessService,
                      capabilityContext: CapabilityContext,
                      environmentVariableAccessor: EnvironmentVariableAccessor,
                      customVariableContext: CustomVariableContext)
  extends AbstractSonarTask(processService, capabilityContext, environmentVariableAccessor,
    new SonarMaven3CapabilityHelper, customVariableContext) {

  override protected def shouldCheckQualityGates: Boolean = true

  override protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] =
    Some(new SonarMavenLogParser(buildLogger))

  override protected def getCommandLineArgs(config: ConfigurationMap): String = "sonar:sonar"
}
