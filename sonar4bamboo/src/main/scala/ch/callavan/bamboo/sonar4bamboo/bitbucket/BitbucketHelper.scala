/*
 * Runs Bitbucket calls as a named Bamboo user and finds the commit a build ran against.
 * callInBambooUserContext creates a BitbucketClient over the application link and gives the
 * callback that client and the link id from the repository config. A missing-credentials failure
 * becomes an IllegalStateException that carries an authorisation URL pointing back at the plan
 * result. findCommit reads build variables first and falls back to the build's repository changes.
 */
package ch.callavan.bamboo.sonar4bamboo.bitbucket

import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.applinks.api.{ApplicationLinkService, CredentialsRequiredException}
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.util.Narrow
import com.atlassian.bamboo.v2.build.{BuildContext, CommonContext}
import com.atlassian.bamboo.variable.CustomVariableContext
import com.atlassian.sal.api.{ApplicationProperties, UrlMode}

import java.net.URI
import java.util.concurrent.Callable
import scala.jdk.CollectionConverters._

/** Makes it easier to call Bitbucket in the context of the given Bamboo user */
class BitbucketHelper(
  impersonationService: ImpersonationService,
  applicationLinkService: ApplicationLinkService,
  applicationProperties: ApplicationProperties) extends Logging {

  def callInBambooUserContext[T](context: CommonContext, repoConfig: Map[String, String], bambooUserName: String)
                                (callBack: (BitbucketClient, String) => T): T = {
    // make sure the request is being run in the context of the user
    impersonationService.runAsUser(bambooUserName, new Callable[T] {
      // The trailing call() invokes the Callable returned by runAsUser at once, so the callback's
      // result or exception reaches the caller directly.
      override def call(): T = try {
          val client = new BitbucketClient(applicationLinkService)
          // Map apply throws NoSuchElementException if the repository config lacks this key.
          val applicationLinkId = repoConfig("repository.stash.server")

          callBack(client, applicationLinkId)
        } catch {
          case e: CredentialsRequiredException =>
            val baseUrl = applicationProperties.getBaseUrl(UrlMode.AUTO)
            val buildContext = Narrow.downTo(context, classOf[BuildContext])
            val key = buildContext.getPlanResultKey.toString
            // With base URL B and result key K this gives "B/browse/K", the page the user returns
            // to after authorising.
            val planUrl = s"$baseUrl/browse/$key"
            val authUrl = e.getAuthorisationURI(new URI(planUrl)).toString
            throw new IllegalStateException(s"Authentication necessary: $authUrl")
        }
    }).call()
  }

  /** Uses the plan repository revision variable, else the revision key of the first repository change */
  def findCommit(context: CommonContext, customVariableContext: CustomVariableContext): Option[String] = {
    val buildContext = Narrow.downTo(context, classOf[BuildContext])
    val buildVariables = customVariableContext.getVariableContexts

    // Option guards against the Java map returning null for an absent variable.
    val optCommitId = Option(buildVariables.get("planRepository.revision")).map(_.getValue).orElse {
      val repositoryChanges = buildContext.getBuildChanges.getRepositoryChanges.asScala
      // Only the first repository change is used. No changes gives None.
      repositoryChanges.headOption.map(_.getVcsRevisionKey)
    }

    optCommitId
  }
}
