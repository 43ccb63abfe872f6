/*
 * Wires sonar-scanner into the generic Sonar task. It supplies a capability helper naming the
 * sonar-scanner executables, with the .bat form as the alternative, along with the capability keys
 * and a configurator built on that helper. It also supplies a task that checks quality gates and
 * parses its log with SonarScannerLogParser.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

class SonarScannerCapabilityHelper extends SonarCapabilityHelper {
  override def getExecutableName: String = "sonar-scanner"
  override def getAlternativeExecutableName: String = "sonar-scanner.bat"
  /**
   * The default key below is this key without its " Sonar Scanner" suffix.
   */
  override def getCapabilityKey: String = "system.builder.sonarscanner.Sonar Scanner"
  override def getDefaultCapabilityKey: String = "system.builder.sonarscanner"
}

class SonarScannerTaskConfigurator extends SonarTaskConfigurator(new SonarScannerCapabilityHelper)

/** Runs the analysis with sonar-scanner; all its arguments are sonar properties. */
class SonarScannerTask(processService: ProcessService,
                       capabilityContext: CapabilityContext,
                       environmentVariableAccessor: EnvironmentVariableAccessor,
                       customVariableContext: CustomVariableContext)
  extends AbstractSonarTask(processService, capabilityContext, environmentVariableAccessor,
    new SonarScannerCapabilityHelper, customVariableContext) {

  override protected def shouldCheckQualityGates: Boolean = true

  override protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] =
    Some(new SonarScannerLogParser(buildLogger))

  /**
   * The empty string adds no arguments of its own; unlike the Maven task, there is no goal to
   * name.
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): String = ""
}
