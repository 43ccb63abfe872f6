package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.bamboo.task.TaskDefinition

/**
 * Reads Bamboo settings
 *
 */
object BambooUserSettingsHelper extends Logging {

  /**
   * Retrieves the Bamboo user name used in Sonar analysis
   *
   * The user name provided at the build task level will override username provided at the admin config (per server) level
   *
   * @param taskDefinition Bamboo task definition
   * @param sonarServerConfig Sonar server setting stored in bamboo
   * @return The bamboo user name
   */
  def getBambooUserName(taskDefinition: TaskDefinition, sonarServerConfig: Option[SonarServerEntity]): Option[String] = {
    // Option turns a missing config entry (null) into None.
    Option(taskDefinition.getConfiguration.get(SonarTaskConfigConstants.IncrementalUserNameField)) match {
      // A blank task-level name falls through to the server setting; a non-blank one wins and is
      // returned as entered, untrimmed.
      case Some(userFromTaskConfig) if userFromTaskConfig.trim.nonEmpty => Option(userFromTaskConfig)
      case _ => {
        val userFromSonarServerConfig = for {
          serverConfig <- sonarServerConfig
          // Server names are trimmed; a null or blank name yields None.
          userName <- Option(serverConfig.getBambooUserName) if userName.trim.nonEmpty
        } yield userName.trim

        debug("Global configured user: " + userFromSonarServerConfig.getOrElse("?"))
        userFromSonarServerConfig
      }
    }
  }
}
