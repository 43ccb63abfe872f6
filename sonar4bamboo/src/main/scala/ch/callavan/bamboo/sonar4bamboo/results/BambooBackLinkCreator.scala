/*
 * Adds a SonarQube project link that points back to the Bamboo build result page. It runs when
 * Bamboo calls init after a build. The link is created only if three things hold: a task from this
 * plugin is among the runtime tasks, the build result's custom data holds a Sonar visit URL, and
 * the chosen Sonar server configuration has project links enabled. Any link already named "Sonar
 * for Bamboo" is deleted first, then the new one is created.
 */
package ch.callavan.bamboo.sonar4bamboo.results

import ch.callavan.bamboo.sonar4bamboo.config.{SonarServerConfigDao, SonarServerEntity}
import ch.callavan.bamboo.sonar4bamboo.sonar.{Credentials, SonarClient, SonarConstants, SonarUtils}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants
import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.bamboo.build.CustomBuildProcessorServer
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition
import com.atlassian.bamboo.v2.build.BuildContext
import com.atlassian.bamboo.variable.CustomVariableContext
import com.atlassian.sal.api.{ApplicationProperties, UrlMode}

import scala.jdk.CollectionConverters._

class BambooBackLinkCreator(
  sonarClient: SonarClient,
  customVariableContext: CustomVariableContext,
  applicationProperties: ApplicationProperties,
  sonarServerConfigDao: SonarServerConfigDao
) extends CustomBuildProcessorServer
    with Logging {

  final private val BambooLinkName = "Sonar for Bamboo"

  /**
    * Creates a project link in SonarQube pointing back to the Bamboo build result.
    */
  override def init(buildContext: BuildContext): Unit =
    createBambooBackLinkInSonar(buildContext)

  /** @return no build context (null)
    */
  override def call(): BuildContext = null

  private def createBambooBackLinkInSonar(buildContext: BuildContext): Unit = {
    // Each generator must yield a value; if any returns None, the whole result is None and the
    // fallback debug case is taken.
    val serverParams = for {
      sonarTask <- findSonarTask(buildContext)
      (_, visitUrl) <- findSonarVisitUrl(buildContext)
      sonarServerConfig <- getSonarServerConfig(sonarTask)
    } yield (visitUrl, sonarTask, sonarServerConfig)

    serverParams match {

      // If the server's project-link flag is off, the guard fails and control drops to the debug
      // branch below.
      case Some((visitUrl, sonarTask, sonarServer)) if sonarServer.getAddSonarProjectLink =>
        val projectKey = SonarUtils.extractProjectKeyFromVisitUrl(visitUrl)
        val planUrl = createBuildResultUrl(buildContext)
        val credentials = Credentials.by(sonarTask, customVariableContext)

        Option(sonarServer.getServerHostUrl) match {
          case Some(sonarServerUrl) =>
            // Deleting first stops repeated builds from adding a second link with the same name.
            deleteObsoleteBambooProjectLink(sonarServerUrl, projectKey, credentials)
            sonarClient.createProjectLink(projectKey, planUrl, BambooLinkName, sonarServerUrl, credentials)
          case None =>
            warn("No SonarQube server URL found to apply Bamboo back link")
        }

      case _ =>
        debug("No Sonar task configuration found to apply Bamboo back link")
    }
  }

  private def deleteObsoleteBambooProjectLink(
    sonarServerUrl: String,
    projectKey: String,
    credentials: Credentials
  ): Unit =
    sonarClient.searchProjectLinks(projectKey, sonarServerUrl, credentials) match {
      // A failed search is only logged, and createProjectLink is still called afterwards.
      case Left(err) =>
        error(s"Failed to find project links for $projectKey: ${err.reason}")
      case Right(links) =>
        links.find(_.name == BambooLinkName).foreach { link =>
          sonarClient.deleteProjectLink(link.id, sonarServerUrl, credentials)
        }
    }

  /**
   * Returns the first custom-data entry whose key matches the visit-URL constant, as a (key,
   * value) pair; callers keep only the value.
   */
  private def findSonarVisitUrl(buildContext: BuildContext): Option[(String, String)] =
    buildContext
      .getCurrentResult()
      .getCustomBuildData
      .asScala
      .find(_._1 == SonarConstants.SonarVisitUrl)

  private def createBuildResultUrl(buildContext: BuildContext): String =
    // For example, base URL B and plan result key PROJ-PLAN-12 give B + "/browse/PROJ-PLAN-12".
    applicationProperties.getBaseUrl(UrlMode.AUTO) + "/browse/" + buildContext.getPlanResultKey.toString

  private def findSonarTask(buildContext: BuildContext): Option[RuntimeTaskDefinition] =
    // Matches on a substring of the plugin key; if several tasks match, only the first is used.
    buildContext.getRuntimeTaskDefinitions.asScala
      .find(_.getPluginKey.contains("ch.callavan.bamboo.sonar4bamboo"))

  private def getSonarServerConfig(runtimeTaskDefinition: RuntimeTaskDefinition): Option[SonarServerEntity] =
    for {
      // A missing or empty id gives None, while a non-numeric id makes toInt throw
      // NumberFormatException.
      sonarServerId <- Option(
        runtimeTaskDefinition.getConfiguration.get(SonarTaskConfigConstants.ChosenSonarConfigIdField)
      ) if sonarServerId.nonEmpty
      sonarServer <- sonarServerConfigDao.findById(sonarServerId.toInt)
    } yield sonarServer

}
