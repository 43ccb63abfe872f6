/*
 * Extends a Bamboo task's process command with further Sonar analysis properties taken from the
 * task configuration and the runtime task context. decorate copies the incoming command and
 * appends language, Java source/target, project version, sources and tests. It then optionally
 * restricts the analysis to a pull request's changed files and finally appends a report path.
 * Incremental mode runs only when the task enables it, the current branch matches the optional
 * pattern, and a comma-separated list of changed files exists in the runtime context.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.{SonarDiffFiles, SonarInclusions, SonarJavaSource, SonarJavaTarget, SonarLanguage, SonarProjectVersion, SonarQualityGateOption, SonarReportPath, SonarSources, SonarTestInclusions, SonarTests}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.{AdditionalPropertiesField, IncrementalFileForInclusionListField, IncrementalModeField, IncrementalModeGitBranchPatternField, SonarJavaSourceField, SonarJavaTargetField, SonarLanguageField, SonarProjectVersionField, SonarSourcesField, SonarTestsField}
import ch.callavan.bamboo.sonar4bamboo.{Logging, Utils}
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarUtils.addToCommandIfDefined
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator
import com.atlassian.bamboo.variable.CustomVariableContext
import org.apache.commons.lang3.SystemUtils

import java.util
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
 * customVariableContext is used only to read build variables, from which the current Git branch is
 * taken for the incremental branch check.
 */
class SonarAuxConfigCmdDecorator(customVariableContext: CustomVariableContext)
  extends TaskProcessCommandDecorator with Logging {

  /**
   * Returns a new list built from the original command plus the appended properties; the input
   * list itself is not changed by this code.
   */
  override def decorate(taskContext: TaskContext, command: util.List[String]): util.List[String] =
    Logging.withTaskLogging(taskContext) {
      val commandList: ListBuffer[String] = ListBuffer[String]()
      commandList ++= command.asScala
      val config: ConfigurationMap = taskContext.getConfigurationMap
      addToCommandIfDefined(taskContext, SonarLanguage,
        config.get(SonarLanguageField), commandList)
      addToCommandIfDefined(taskContext, SonarJavaSource,
        config.get(SonarJavaSourceField), commandList)
      addToCommandIfDefined(taskContext, SonarJavaTarget,
        config.get(SonarJavaTargetField), commandList)
      addToCommandIfDefined(taskContext, SonarProjectVersion,
        config.get(SonarProjectVersionField), commandList)
      addToCommandIfDefined(taskContext, SonarSources, config.get(SonarSourcesField), commandList)
      addToCommandIfDefined(taskContext, SonarTests, config.get(SonarTestsField), commandList)
      // Incremental inclusions are appended after the base properties, so they follow them on the
      // command line.
      configureIncrementalModeIfEnabled(taskContext, config, commandList)
      val currentTaskCfg = taskContext.getRuntimeTaskContext
      // The report path "." is added unless quality gates are ignored, or unless the additional
      // properties text already contains the report path key anywhere, so that a user-supplied
      // value is not followed by a second one.
      if (currentTaskCfg.get(SonarQualityGateOption) != BrokenQualityGateOption.IgnoreQualityGates.id
        && !config.getOrDefault(AdditionalPropertiesField, "").contains(SonarReportPath)) {
        addToCommandIfDefined(taskContext, SonarReportPath, ".", commandList)
      }
      commandList.toList.asJava
    }

  /**
   * Does nothing unless the incremental mode flag is set; otherwise a branch pattern, if present,
   * decides between incremental and full analysis.
   */
  private def configureIncrementalModeIfEnabled(taskContext: TaskContext,
                                                config: ConfigurationMap,
                                                commandList: ListBuffer[String]): Unit = {
    if (config.getAsBoolean(IncrementalModeField)) {
      val variables = Utils.getBuildVariables(customVariableContext)
      // A missing (null) or empty pattern means incremental mode applies to every branch.
      Option(config.get(IncrementalModeGitBranchPatternField)) match {
        case Some(branchPattern) if branchPattern.nonEmpty =>
          val currentBranch = variables("repository.git.branch").getValue
          // String.matches needs the whole branch name to match, e.g. pattern "feature/.*" accepts
          // "feature/x" but not "bugfix/feature/x".
          if (currentBranch.matches(branchPattern)) {
            addBuildLogEntry(s"Going to apply incremental mode...", taskContext)
            addSonarInclusionParams(taskContext, config, commandList)
          } else {
            addBuildLogEntry(s"Will do full analysis instead of incremental because $currentBranch does not match $branchPattern.", taskContext)
          }
        case _ =>
          addSonarInclusionParams(taskContext, config, commandList)
      }
    }
  }

  /**
   * Turns the changed-file list stored in the runtime task context into an inclusion list relative
   * to the working directory, and adds it only if it is short enough.
   */
  private def addSonarInclusionParams(taskContext: TaskContext,
                                              config: ConfigurationMap,
                                              commandList: ListBuffer[String]): Unit = {
    Option(taskContext.getRuntimeTaskContext.get(SonarDiffFiles)) match {
      case Some(changedFiles) if changedFiles.nonEmpty =>
        debug(s"Using root directory ${taskContext.getRootDirectory.getAbsolutePath}")
        debug(s"Using working directory ${taskContext.getWorkingDirectory.getAbsolutePath}")
        debug(s"Changed files from Bitbucket pull request: $changedFiles")
        // changed files are relative to the root directory; make them relative to the working directory
        val inclusionPaths = changedFiles.split(",").flatMap { f =>
          val file = new java.io.File(taskContext.getRootDirectory, f).toURI
          val workingDir = taskContext.getWorkingDirectory.toURI
          Option(workingDir.relativize(file).getPath)
        }.mkString(",")
        debug(s"Going to use incremental file(s): $inclusionPaths")
        // The old inclusion-file option is no longer honoured; it only produces warnings, and the
        // sonar.inclusions route is used either way.
        if (config.getAsBoolean(IncrementalFileForInclusionListField)) {
          addBuildLogEntry("Writing a temporary inclusion file with the '-Dsonar4bamboo.inclusions.filepath' is not supported anymore.", taskContext)
          addBuildLogEntry("To remove this warning, edit the task and save it again. See also https://docs.vendor.example/wiki/spaces/SONARBAMBOO/pages/3023962113/Upgrade+from+2.x+to+3.x", taskContext)
          addBuildLogEntry("Build continues with Sonar's -Dsonar.inclusions instead of -Dsonar4bamboo.inclusions.filepath", taskContext)
        }
        // The limit is checked against the joined inclusion string alone, not the whole command;
        // when it is reached, no inclusions are added and the analysis stays full.
        val maxCommandLineLength = if (SystemUtils.IS_OS_WINDOWS) 4048 else 24000
        if (inclusionPaths.length < maxCommandLineLength) {
          addToCommandIfDefined(taskContext, SonarInclusions, inclusionPaths, commandList)
          addToCommandIfDefined(taskContext, SonarTestInclusions, "", commandList)
        } else {
          addBuildLogEntry("The command line for the incremental analysis is too long (https://learn.microsoft.com/en-us/troubleshoot/windows-client/shell-experience/command-line-string-limitation). Will do a full analysis", taskContext)
        }
      // Covers both a missing and an empty changed-file list.
      case _ =>
        addBuildLogEntry("Will not use incremental mode because list of changed files is not available. Have you opened a pull request for this branch?", taskContext)
    }
  }
}
