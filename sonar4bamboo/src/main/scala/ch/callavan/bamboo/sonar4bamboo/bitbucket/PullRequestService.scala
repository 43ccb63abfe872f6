package ch.callavan.bamboo.sonar4bamboo.bitbucket

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.tasks.BambooUserSettingsHelper
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.bamboo.variable.CustomVariableContext

class PullRequestService(
  customVariableContext: CustomVariableContext,
  bitbucketHelper: BitbucketHelper
) extends Logging {

  /**
    * Returns a Pull Request object if the current build is a branch build
    * of a Pull Request.
    * <p>
    * The pull request information is taken from the build variables. If they contain no such
    * information, it is fetched from Bitbucket.
    * </p>
    */
  def getPullRequest(
    context: CommonContext,
    taskDefinition: TaskDefinition,
    stashBranch: String,
    sonarServerConfig: Option[SonarServerEntity],
    repoConfig: Map[String, String]
  ): Option[PullRequest] = {

    val buildVariables = customVariableContext.getVariableContexts

    // All five values must be present; if any build variable or repo config entry is missing, the
    // result is None and the Bitbucket lookup below runs instead.
    val prInfo = for {
      prSourceBranch <- Option(buildVariables.get("repository.pr.sourceBranch")).map(_.getValue)
      prTargetBranch <- Option(buildVariables.get("repository.pr.targetBranch")).map(_.getValue)
      projectKey <- repoConfig.get("repository.stash.projectKey")
      repoSlug <- repoConfig.get("repository.stash.repositorySlug")
      prId <- Option(buildVariables.get("repository.pr.key")).map(_.getValue.toLong)
    } yield PullRequest(
      projectKey,
      repoSlug,
      prId,
      prSourceBranch,
      prTargetBranch
    )

    // orElse is lazy, so Bitbucket is only queried when the build variables were incomplete.
    prInfo.orElse {
      info("No pull request information found in build variables, will do a lookup now...")
      fetchPullRequestFromBBs(context, taskDefinition, stashBranch, sonarServerConfig, repoConfig)
    }
  }

  /**
    * Looks up the pull request of the branch and its latest commit in Bitbucket,
    * in the context of the Bamboo user configured in the task settings.
    */
  private def fetchPullRequestFromBBs(
    context: CommonContext,
    taskDefinition: TaskDefinition,
    stashBranch: String,
    sonarServerConfig: Option[SonarServerEntity],
    repoConfig: Map[String, String]
  ): Option[PullRequest] = {
    val optCommitId = bitbucketHelper.findCommit(context, customVariableContext)
    // Here both keys are required: Map.apply throws if either entry is absent from repoConfig.
    val bitbucketProjectKey: String = repoConfig("repository.stash.projectKey")
    val repositorySlug: String = repoConfig("repository.stash.repositorySlug")

    val optBambooUserName = BambooUserSettingsHelper.getBambooUserName(taskDefinition, sonarServerConfig)

    (optBambooUserName, optCommitId) match {
      case (Some(bambooUserName), Some(commitId)) =>
        bitbucketHelper.callInBambooUserContext[Option[PullRequest]](
          context,
          repoConfig,
          bambooUserName
        ) { (client, applicationLinkId) =>
          val prs = client.findPullRequests(applicationLinkId, repositorySlug, bitbucketProjectKey, stashBranch, commitId)
          // Several open pull requests can match the same branch and commit; this is only logged,
          // and the first one returned is used.
          if (prs.length > 1) {
            info(s"Found multiple pull requests for branch $stashBranch in repository $bitbucketProjectKey/$repositorySlug")
          }
          prs.headOption
        }

      // A commit was found but no Bamboo user is configured, so the lookup cannot run in a user
      // context.
      case (None, Some(_)) =>
        info("Will not try to find a matching PR due to the missing Bamboo user in the task settings")
        None

      // Also covers the case where neither user nor commit is present; a missing commit is
      // reported either way.
      case _ =>
        info("No commit ID found for latest change to apply incremental mode")
        None
    }

  }

}
