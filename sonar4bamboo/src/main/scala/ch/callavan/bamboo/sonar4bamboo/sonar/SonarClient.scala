package ch.callavan.bamboo.sonar4bamboo.sonar

import org.apache.maven.artifact.versioning.DefaultArtifactVersion

case class SonarClientError(reason: String)

case class ProjectLink(id: String, name: String)

/** A Compute Engine task: the server's processing of one submitted analysis. */
case class CeTask(status: String, analysisId: Option[String])

/** Status OK, WARN, ERROR or NONE, and the conditions that failed. */
case class ProjectQualityGate(status: String, failedConditions: List[String])

/**
 * Calls of the SonarQube Web API. Every failure comes back as a Left.
 */
trait SonarClient {

  def getSonarVersion(serverUrl: String): Either[SonarClientError, DefaultArtifactVersion]

  def searchProjectLinks(projectKey: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, Seq[ProjectLink]]

  def createProjectLink(projectKey: String, url: String, name: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, ProjectLink]

  def deleteProjectLink(id: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, Unit]

  def getCeTask(taskId: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, CeTask]

  def getQualityGate(analysisId: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, ProjectQualityGate]

}
