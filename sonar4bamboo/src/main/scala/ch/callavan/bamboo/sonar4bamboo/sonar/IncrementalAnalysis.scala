package ch.callavan.bamboo.sonar4bamboo.sonar

import ch.callavan.bamboo.sonar4bamboo.{Logging, Utils}
import ch.callavan.bamboo.sonar4bamboo.bitbucket.{BitbucketHelper, PullRequestService}
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.tasks.BambooUserSettingsHelper
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.bamboo.variable.CustomVariableContext

/**
 * Finds the files the current branch's pull request changes, so that the analysis can be narrowed
 * to them.
 */
class IncrementalAnalysis(
  pullRequestService: PullRequestService,
  bitbucketHelper: BitbucketHelper,
  customVariableContext: CustomVariableContext
) extends Logging {

  /**
   * Puts the changed files, comma-separated, under SonarDiffFiles. For a branch that matches the
   * task's pattern and has no pull request the task's
   * IncrementalNoPullRequestField decides: fail the build, run a full analysis, or skip the task.
   */
  def applyIncrementalMode(
    runtimeTaskData: java.util.Map[String, String],
    context: CommonContext,
    taskDefinition: TaskDefinition,
    sonarServerConfig: Option[SonarServerEntity],
    repoConfig: Map[String, String]
  ): Unit = {
    val branch = Utils.getCurrentGitBranch(customVariableContext).getOrElse {
      throw new IllegalStateException("No Git branch found to apply incremental mode")
    }
    // A branch outside the pattern is left to the task's IncrementalModeNotPossibleField; an empty or
    // missing pattern matches every branch.
    val branchPattern = Option(taskDefinition.getConfiguration.get(IncrementalModeGitBranchPatternField)).filter(_.nonEmpty)
    if (branchPattern.exists(!branch.matches(_))) {
      info(s"Branch $branch does not match ${branchPattern.get}, no pull request is looked up")
    } else pullRequestService.getPullRequest(context, taskDefinition, branch, sonarServerConfig, repoConfig) match {
      case Some(pullRequest) =>
        BambooUserSettingsHelper.getBambooUserName(taskDefinition, sonarServerConfig) match {
          case Some(bambooUserName) =>
            val changedFiles = bitbucketHelper.callInBambooUserContext(context, repoConfig, bambooUserName) {
              (client, applicationLinkId) => client.findChangedFiles(applicationLinkId, pullRequest)
            }
            info(s"Pull request ${pullRequest.id} of branch $branch changes ${changedFiles.size} file(s)")
            runtimeTaskData.put(SonarConstants.SonarDiffFiles, changedFiles.map(_.path).mkString(","))
          case None =>
            warn("No Bamboo user configured to read the changes of the pull request, will do a full analysis")
        }
      case None =>
        Option(taskDefinition.getConfiguration.get(IncrementalNoPullRequestField)).getOrElse(IncrementalModeFailBuildField) match {
          case IncrementalModeRunFullAnalysisField =>
            info(s"No pull request found for branch $branch, will do a full analysis")
          case IncrementalModeSkipTaskField =>
            info(s"No pull request found for branch $branch, the task will be skipped")
            runtimeTaskData.put(SonarConstants.SonarNoPullRequest, "true")
          case _ =>
            throw new IllegalStateException(s"No pull request found for branch $branch to apply incremental mode")
        }
    }
  }
}
