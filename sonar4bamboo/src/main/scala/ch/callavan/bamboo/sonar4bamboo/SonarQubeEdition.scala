/*
 * Maps the SonarQube edition keys stored in configuration to display text, and decides how a
 * Bamboo Sonar task treats branches. The branchStyle method combines the edition from the runtime
 * task context with two boolean task settings to pick one of three branch styles. The enum
 * constructor rejects any style that enables pull request analysis without native branches.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants

import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.task.TaskContext

enum SonarQubeEdition(val dbKey: String, val displayName: String) {
  case COMMUNITY_EDITION extends SonarQubeEdition("COMMUNITY_EDITION", "Community Edition")
  case COMMERCIAL_EDITION extends SonarQubeEdition("COMMERCIAL_EDITION", "Developer Edition or higher, SonarCloud.io")
  case COMMUNITY_EDITION_BRANCH extends SonarQubeEdition("COMMUNITY_EDITION_BRANCH", "Community Edition (Branch)")
}

object SonarQubeEdition {

  /**
   * Keyed by dbKey, and holds only the two editions without the branch option.
   */
  val editionDescriptionsWithoutBranchPluginOption: Map[String, String] = {
    List(COMMUNITY_EDITION, COMMERCIAL_EDITION).map(e => (e.dbKey, e.displayName)).toMap
  }

  /**
   * A null or unrecognised key, such as "FOO", yields the fixed text "Unknown SonarQube Edition!".
   */
  def getEditionDescription(sonarEdition: String): String = SonarQubeEdition.values
    .find(_.dbKey == sonarEdition)
    .map(_.displayName)
    .getOrElse("Unknown SonarQube Edition!")

  enum BranchStyle(val nativeSonarBranches: Boolean, val useSonarPullRequestAnalysis: Boolean) {
    // This check runs as each case is built, and PRAnalysis passes because it sets both flags.
    if (this.useSonarPullRequestAnalysis) {
      require(nativeSonarBranches, "useSonarPullRequestAnalysis requires native sonar branches")
    }

    case ProjectPerBranch extends BranchStyle(nativeSonarBranches = false, useSonarPullRequestAnalysis = false)
    case NativeSonarQubeBranch extends BranchStyle(nativeSonarBranches = true, useSonarPullRequestAnalysis = false)
    case PRAnalysis extends BranchStyle(nativeSonarBranches = true, useSonarPullRequestAnalysis = true)
  }

  def branchStyle(taskContext: TaskContext): BranchStyle = {
    branchStyle(taskContext.getRuntimeTaskContext, taskContext.getConfigurationMap)
  }

  def branchStyle(runtimeData: java.util.Map[String, String], taskConfig: ConfigurationMap): BranchStyle = {
    val legacyFlagSet = taskConfig.getAsBoolean(SonarTaskConfigConstants.LegacySonarBranchField)
    val pullRequestSupport = taskConfig.getAsBoolean(SonarTaskConfigConstants.SonarPullRequestAnalysisField)

    // Community Edition always gets one project per branch, whatever the flags say. For a missing
    // edition (null) or any other key, the legacy flag wins over pull request support, so
    // legacy=true with PR=true still yields ProjectPerBranch.
    runtimeData.get(SonarConstants.SonarEdition) match {
      case SonarQubeEdition.COMMUNITY_EDITION.dbKey => BranchStyle.ProjectPerBranch
      case null =>
        if (legacyFlagSet) {
          BranchStyle.ProjectPerBranch
        } else if (pullRequestSupport) {
          BranchStyle.PRAnalysis
        } else {
          BranchStyle.NativeSonarQubeBranch
        }
      case _ =>
        if (legacyFlagSet) {
          BranchStyle.ProjectPerBranch
        } else if (pullRequestSupport) {
          BranchStyle.PRAnalysis
        } else {
          BranchStyle.NativeSonarQubeBranch
        }
    }
  }

}
