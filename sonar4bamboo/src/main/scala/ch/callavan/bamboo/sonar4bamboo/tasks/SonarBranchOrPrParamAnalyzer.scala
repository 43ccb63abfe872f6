/*
 * Builds the extra SonarQube scanner arguments that select a branch or pull request for one
 * analysis, returned as a list of strings. deduceSonarAnalysisParameters reads which branch
 * parameter the runtime task context chose and routes to one of two builders. Both builders append
 * to a single ListBuffer, which is then turned into the result. On servers from 7.8 where the
 * legacy sonar.branch parameter was chosen, the branch is folded into the project key and name
 * instead. Otherwise the project key and name come from the task config, followed by either pull
 * request or branch parameters. determineSonarBranchName supplies the branch name, rewritten for
 * legacy branches according to config and server version.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.sonar.projectinfo.SonarProjectInfoAnalyzer
import ch.callavan.bamboo.sonar4bamboo.sonar.{SonarConstants, SonarUtils}
import ch.callavan.bamboo.sonar4bamboo.{Logging, Utils}
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.variable.CustomVariableContext
import org.apache.maven.artifact.versioning.DefaultArtifactVersion

import scala.collection.mutable.ListBuffer

class SonarBranchOrPrParamAnalyzer(implicit val customVariableContext: CustomVariableContext) extends Logging {

  /**
   * Upper bound for the 7.x check in requireWellFormattedProjectKey, so 7.9.3 and later 7.x
   * versions count but 8.0 to 8.2 do not.
   */
  final private val SonarVersion8Series = new DefaultArtifactVersion("8.0.0")
  final private val FirstSonarVersionWithoutSonarBranchParam = new DefaultArtifactVersion("7.8.0")
  final private val FirstSonarVersionWithoutSonarBranchTargetParam = new DefaultArtifactVersion("8.1.0")
  /**
   * Together with the next constant, this decides which servers get legacy branch names rewritten
   * with "-".
   */
  final private val FirstSonarVersion8RequiringWellFormattedProjectKey = new DefaultArtifactVersion("8.3.0")
  final private val FirstSonarVersion7RequiringWellFormattedProjectKey = new DefaultArtifactVersion("7.9.3")

  /**
   * Returns an empty list for an MSBuild end task, and also when no branch parameter was chosen in
   * the runtime task context, which is only logged at debug level.
   */
  def deduceSonarAnalysisParameters(taskContext: TaskContext): List[String] = {
    val params = ListBuffer[String]()
    if (!Utils.isMSBuildEndTask(taskContext)) {
      Option(taskContext.getRuntimeTaskContext.get(SonarTaskConfigConstants.ChosenSonarBranchField)) match {
        case Some(chosenSonarBranchParam) =>
          // Legacy means the runtime context chose sonar.branch itself; on 7.9 with that choice,
          // for example, the branch is appended to the project key because the parameter is no
          // longer accepted.
          val isLegacyBranchParam = chosenSonarBranchParam == SonarConstants.SonarBranch
          if (isLegacyBranchParam && !doesSonarSupportLegacyBranchParam(taskContext)) {
            appendBranchToProjectKey(taskContext, params)
          } else {
            useBranchOrPullRequestParams(taskContext, params)
          }
        case None => debug("No chosen sonar branch type configured")
      }
    }
    params.toList
  }

  // Sonar 7.8 removed the sonar.branch parameter
  private def doesSonarSupportLegacyBranchParam(taskContext: TaskContext): Boolean =
    SonarVersions.sonarVersionBelow(FirstSonarVersionWithoutSonarBranchParam, taskContext)

  // Sonar 8.1 removed the "sonar.branch.target" parameter
  private def supportsBranchTargetParam(taskContext: TaskContext): Boolean =
    SonarVersions.sonarVersionBelow(FirstSonarVersionWithoutSonarBranchTargetParam, taskContext)

  /**
   * Replaces the project key and name with branch-qualified versions, so each branch is analysed
   * as its own project.
   */
  private def appendBranchToProjectKey(taskContext: TaskContext, params: ListBuffer[String]): Unit = {
    // append the branch name to the project key and name
    val sonarProjectInfoAnalyzer = new SonarProjectInfoAnalyzer(customVariableContext)
    val projectInfo = sonarProjectInfoAnalyzer.analyzeProjectInfo(taskContext)
    val sonarBranch = determineSonarBranchName(taskContext)

    // For key "app" and branch "dev" this gives "app:dev"; a blank branch leaves just "app".
    val projectKeyAndBranch = s"${projectInfo.key}${if (sonarBranch.trim.nonEmpty) s":$sonarBranch" else ""}"
    SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarProjectKey, projectKeyAndBranch)(params)

    // The name falls back to the key when none is configured, so key "app" and branch "dev" give
    // name "app dev"; unlike the key, a space and the branch are added even when the branch is
    // empty.
    val projectNameAndBranch = s"${Utils.getValueIfConfigured(projectInfo.name).getOrElse(projectInfo.key)} $sonarBranch"
    SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarProjectName, projectNameAndBranch)(params)
  }

  /**
   * Emits the project key and name from the task config first, then either pull request or branch
   * parameters.
   */
  private def useBranchOrPullRequestParams(taskContext: TaskContext, params: ListBuffer[String]): Unit = {
    val variables = Utils.getBuildVariables(customVariableContext)
    val config = taskContext.getConfigurationMap
    SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarProjectKey, config.get(SonarTaskConfigConstants.SonarProjectKeyField))(params)
    SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarProjectName, config.get(SonarTaskConfigConstants.SonarProjectNameField))(params)

    // Pull request mode needs both the config switch and a repository.pr.sourceBranch build
    // variable; without that variable a branch build is done, while a missing target branch or key
    // then fails with IllegalStateException.
    if (SonarTaskConfigHelper.useSonarQubePullRequestAnalysis(config)
      && variables.get("repository.pr.sourceBranch").isDefined) {
      // use PR configuration
      val sourceBranch = variables.getOrElse("repository.pr.sourceBranch",
        throw new IllegalStateException("Pull request parameter repository.pr.sourceBranch not set")).getValue
      val targetBranch = variables.getOrElse("repository.pr.targetBranch",
        throw new IllegalStateException("Pull request parameter repository.pr.targetBranch not set")).getValue
      val pullRequestKey = variables.getOrElse("repository.pr.key",
        throw new IllegalStateException("Pull request parameter repository.pr.key not set")).getValue
      SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarPrBranch, sourceBranch)(params)
      SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarPrBase, targetBranch)(params)
      SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarPrKey, pullRequestKey)(params)
    } else {
      // use normal or branch configuration
      val sonarBranchParamName = getSonarBranchParamName(taskContext)
      val sonarBranch = determineSonarBranchName(taskContext)
      val usesNewBranchPlugin = sonarBranchParamName == SonarConstants.SonarBranchName
      if (sonarBranch.trim.nonEmpty) {
        // With the newer parameter the main branch (default "master") gets no branch parameter, so
        // branch "master" with no configured main branch adds nothing here.
        val skipBranchParam = usesNewBranchPlugin && sonarBranch == getSonarMainBranchName(config)
        if (!skipBranchParam) {
          addBuildLogEntry(s"Will use $sonarBranch as $sonarBranchParamName.", taskContext)
          SonarUtils.addToCommandIfDefined(taskContext)(sonarBranchParamName, sonarBranch)(params)
        }
        // This sits outside the skip check, so even the main branch may get sonar.branch.target on
        // servers below 8.1; a blank branch name skips both.
        if (usesNewBranchPlugin && supportsBranchTargetParam(taskContext)) {
          fillBranchTargetNameIfAvailable(taskContext, params)
        }
      }
    }
  }

  private def fillBranchTargetNameIfAvailable(taskContext: TaskContext, params: ListBuffer[String]): Unit = {
    // sonar.branch.target needs only be defined for the newer branch plugin versions
    Option(taskContext.getRuntimeTaskContext.get(SonarConstants.SonarBranchTargetName)) match {
      // An empty target name is treated the same as a missing one and only logged.
      case Some(branchTargetName) if branchTargetName.nonEmpty =>
        addBuildLogEntry(s"Will use $branchTargetName as sonar.branch.target.", taskContext)
        SonarUtils.addToCommandIfDefined(taskContext)(SonarConstants.SonarBranchTarget, branchTargetName)(params)
      case _ => addBuildLogEntry("No branch target found, will not configure sonar.branch.target.", taskContext)
    }
  }

  /**
   * A null or blank main branch setting falls back to "master".
   */
  private def getSonarMainBranchName(taskConfig: ConfigurationMap): String =
    Option(taskConfig.get(SonarTaskConfigConstants.SonarMainBranchField)) match {
      case Some(mainBranch) if mainBranch.trim.nonEmpty => mainBranch
      case _ => "master"
    }

  private def getSonarBranchParamName(taskContext: TaskContext): String =
    taskContext.getRuntimeTaskContext.get(SonarTaskConfigConstants.ChosenSonarBranchField)

  private def determineSonarBranchName(taskContext: TaskContext) = {
    // True from 8.3 and for 7.9.3 up to but excluding 8.0; for example 7.9.3 gives true, 8.1 gives
    // false and 8.3 gives true.
    def requireWellFormattedProjectKey(taskContext: TaskContext): Boolean = {
      SonarVersions.sonarVersionAboveOrEqual(FirstSonarVersion8RequiringWellFormattedProjectKey, taskContext) ||
        (SonarVersions.sonarVersionAboveOrEqual(FirstSonarVersion7RequiringWellFormattedProjectKey, taskContext)
          && SonarVersions.sonarVersionBelow(SonarVersion8Series, taskContext))
    }

    val config = taskContext.getConfigurationMap
    // With automatic branch detection the current git branch is used, otherwise the configured
    // branch field; if neither yields a value the name is empty.
    val originalBranchName: String = (if (config.getAsBoolean(SonarTaskConfigConstants.AutoBranchField)) {
      Utils.getCurrentGitBranch(customVariableContext)
    } else {
      Option(config.get(SonarTaskConfigConstants.SonarBranchField))
    }).getOrElse("")

    val isLegacyBranchParam = taskContext.getRuntimeTaskContext.get(SonarTaskConfigConstants.ChosenSonarBranchField) == SonarConstants.SonarBranch

    // Only legacy branch names are rewritten: a user-enabled replacement character (default "_")
    // wins over the version rule, which uses "-"; an empty name skips the user replacement but may
    // still reach the version rule.
    if (isLegacyBranchParam) {
      if (originalBranchName.nonEmpty && config.getAsBoolean(SonarTaskConfigConstants.ReplaceSpecialBranchCharsField)) {
        val replacement = Option(config.get(SonarTaskConfigConstants.IllegalBranchCharsReplacementField)).getOrElse("_")
        val normalizedBranchName = SonarUtils.escapeInvalidBranchCharacters(originalBranchName, replacement)
        debug(s"Branch name $originalBranchName -> $normalizedBranchName with replacement: $replacement")
        normalizedBranchName
      } else if (requireWellFormattedProjectKey(taskContext)) {
        val normalizedBranchName = SonarUtils.escapeInvalidBranchCharacters(originalBranchName, "-")
        debug(s"Branch name $originalBranchName -> $normalizedBranchName with replacement -, because SonarQube ${SonarVersions.getSonarVersion(taskContext)} requires well formatted project key")
        normalizedBranchName
      } else {
        debug(s"Branch name $originalBranchName -> $originalBranchName, no replacement character")
        originalBranchName
      }
    } else {
      // Names for the newer branch parameter are passed through unchanged.
      debug(s"Branch name $originalBranchName -> $originalBranchName, no replacement because commercial edition")
      originalBranchName
    }
  }

}
