/*
 * Runs a Sonar analysis as a Bamboo task by launching an external scanner process and turning its
 * outcome into a TaskResult. execute first replays the preparation log and stops early on a stored
 * license error. executeSonarAnalysis then checks the server version, attaches log interceptors,
 * may skip for incremental mode, builds the command line from configuration, capabilities and
 * branch parameters, runs the process and parses the remembered log lines with a parser from the
 * subclass. Visit and host URLs are copied into the build result's custom data, and the quality
 * gate status may be fetched afterwards. Subclasses supply the argument string, the log parser and
 * the quality gate switch, and may override environment and executable lookup.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.io.File
import java.util

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.qgstatus.QgStatusBuildBreaker
import ch.callavan.bamboo.sonar4bamboo.results.{SonarBuildResultSummary, TaskResultVisitUrl}
import ch.callavan.bamboo.sonar4bamboo.sonar.{SonarClientImpl, SonarConstants}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.build.logger.interceptors.{ErrorMemorisingInterceptor, LogMemorisingInterceptor}
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process._
import com.atlassian.bamboo.task._
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext
import com.atlassian.utils.process.ExternalProcess

import scala.jdk.CollectionConverters._

/**
 * customVariableContext is an implicit val, so it is in implicit scope for members. It is also
 * passed explicitly to QgStatusBuildBreaker and read by getBambooVariable.
 */
abstract class AbstractSonarTask(processService: ProcessService,
                                 capabilityContext: CapabilityContext,
                                 environmentVariableAccessor: EnvironmentVariableAccessor,
                                 capabilityHelper: SonarCapabilityHelper,
                                 implicit val customVariableContext: CustomVariableContext)
  extends TaskType
    with Logging {

  import BrokenQualityGateOption._
  import SonarConstants._

  override def execute(taskContext: TaskContext): TaskResult = {

    // Runs before withTaskLogging and needs the PreparationLog entry in the runtime context,
    // because its value is split directly.
    logPreparationLogLines(taskContext)

    Logging.withTaskLogging(taskContext) {
      // a license error found earlier fails the task without running the analysis
      getLicenseError(taskContext) match {
        case Some(licenseIssue) =>
          addBuildLogEntry(licenseIssue, taskContext)
          // The license message is added to the build errors with the SONAR4BAMBOO prefix, and the
          // task ends in ERROR state rather than the failed state used elsewhere.
          taskContext.getBuildContext.getBuildResult.addBuildErrors(List(s"SONAR4BAMBOO: $licenseIssue").asJava)
          TaskResultBuilder.newBuilder(taskContext).setState(TaskState.ERROR).build

        case None => executeSonarAnalysis(taskContext)
      }
    }
  }

  private def executeSonarAnalysis(taskContext: TaskContext): TaskResult = {
    // This check runs before any interceptor is attached, so its early return has nothing to clean
    // up.
    if(SonarVersions.sonarVersionBelow(SonarVersions.RequiredMinimumVersion, taskContext)) {
      taskContext.getBuildContext.getBuildResult.addBuildErrors(util.Collections.singletonList("SONAR4BAMBOO: SonarQube version >= 6.7 is required"))
      return TaskResultBuilder.newBuilder(taskContext).failed().build
    }

    val config = taskContext.getConfigurationMap

    val buildLogger = taskContext.getBuildLogger
    // Caps how many emitted lines the memorizer holds; checkBuildResult passes these remembered
    // lines to the log parser.
    val numOfLinesToRemember = 100000
    val logMemorizer = new LogMemorisingInterceptor(numOfLinesToRemember)
    // Collects error lines from the process output, which the finally block adds to the build
    // errors unless task errors are ignored.
    val errorLines = ErrorMemorisingInterceptor.newInterceptor
    buildLogger.getInterceptorStack.add(logMemorizer)
    buildLogger.getInterceptorStack.add(errorLines)
    // this interceptor masks Sonar secrets in the log
    val credentialsObfuscator = new SonarCredentialsLogObfuscator()
    buildLogger.getInterceptorStack.add(credentialsObfuscator)
    // the task's interceptors leave the build logger with the task
    def removeInterceptors(): Unit = List(logMemorizer, errorLines, credentialsObfuscator).foreach(buildLogger.getInterceptorStack.remove)

    // run after log interceptors activated - log lines will get shown in task logs
    if(isIncrementalModeEnabled(taskContext) && shouldSkipTaskBecauseIncrementalNotPossible(taskContext)) {
      addBuildLogEntry("will not run Sonar analysis as incremental mode cannot be applied because either branch does not match configured regex or no open pull request could be found for it.", taskContext)
      // Interceptors are removed by hand here because this return comes before the try whose
      // finally would otherwise remove them. The condition above throws IllegalStateException when
      // the git branch cannot be determined.
      removeInterceptors()
      return successfulResult(taskContext)
    }

    // getCommandLine runs before the try, so exceptions from it bypass the catch and its
    // error-ignore handling.
    val cmdLine = getCommandLine(taskContext)
    // A var so that the finally block can add the Sonar errors that checkBuildResult found.
    var logErrors: List[String] = Nil
    try {
      debug(s"Executing ${cmdLine.mkString(" ")}")
      // The process runs in the task's working directory with the variables from buildEnv; the
      // head of cmdLine is the executable path.
      val externalProcess = processService.createExternalProcess(taskContext,
        new ExternalProcessBuilder()
          .workingDirectory(taskContext.getWorkingDirectory)
          .env(buildEnv(config, taskContext).asJava)
          .command(cmdLine.asJava)
      )

      externalProcess.execute()

      val (taskResult, foundErrors) = checkBuildResult(logMemorizer, externalProcess, taskContext)
      logErrors = foundErrors

      // There are three outcomes. A successful run, with quality gates enabled by both the
      // subclass and the runtime option, is replaced by the quality gate result. A run that did
      // not succeed becomes a success when task errors are ignored. Otherwise the process result
      // stands. Example: exit code 0, no parsed errors and an option other than IgnoreQualityGates
      // leads to fetchQualityGateStatus.
      val result = if(taskResult.getTaskState == TaskState.SUCCESS && shouldCheckQualityGates && shouldFetchQualityGates(taskContext)) {
        fetchQualityGateStatus(taskContext)
      } else if(taskResult.getTaskState != TaskState.SUCCESS && shouldIgnoreTaskErrors(taskContext)){
        successfulResult(taskContext)
      } else {
        taskResult
      }

      result

    } catch {
      // Any exception from creating or running the process, or from fetching the quality gate, is
      // wrapped in a TaskException unless task errors are ignored; in that case the task reports
      // success.
      case e: Exception =>
        error("Failed task due with exception", e)
        if(!shouldIgnoreTaskErrors(taskContext)) {
          throw new TaskException("Failed to execute task", e)
        } else {
          successfulResult(taskContext)
        }
    } finally {
      // This runs on every path through the try, including the rethrow.
      // logErrors stays Nil if the process threw before checkBuildResult returned.
      if(!shouldIgnoreTaskErrors(taskContext)) {
        // Process error lines and parsed Sonar errors are attached only when errors are not
        // ignored.
        taskContext.getBuildContext.getBuildResult.addBuildErrors(errorLines.getErrorStringList)
        taskContext.getBuildContext.getBuildResult.addBuildErrors(logErrors.asJava)
      }
      removeInterceptors()
    }
  }

  /**
   * Fetching needs the runtime option to be present and to map to something other than
   * IgnoreQualityGates; an absent option means no fetch.
   */
  private def shouldFetchQualityGates(taskContext: TaskContext) = {
    Option(taskContext.getRuntimeTaskContext.get(SonarQualityGateOption)) match {
      case Some(id) if fromString(id) != IgnoreQualityGates => true
      case _ => false
    }
  }

  /**
   * Only the BreakBuildOnBrokenQualityGates option breaks the build; an absent or other option
   * only reports the status.
   */
  private def shouldBreakBuildOnBrokenQualityGate(taskContext: TaskContext) = {
    Option(taskContext.getRuntimeTaskContext.get(SonarQualityGateOption)) match {
      case Some(id) if fromString(id) == BreakBuildOnBrokenQualityGates => true
      case _ => false
    }
  }

  /**
   * Errors are ignored only when the field is present and false. Example: a value of false gives
   * true; an absent field gives false, so errors fail the build.
   */
  private def shouldIgnoreTaskErrors(taskContext: TaskContext): Boolean = {
    Option(taskContext.getConfigurationMap.get(SonarTaskConfigConstants.FailBuildForTaskErrorsField)).nonEmpty && !taskContext.getConfigurationMap.getAsBoolean(SonarTaskConfigConstants.FailBuildForTaskErrorsField)
  }

  private def successfulResult(taskContext: TaskContext): TaskResult= TaskResultBuilder.newBuilder(taskContext).build

  private def shouldSkipTaskBecauseIncrementalNotPossible(taskContext: TaskContext): Boolean = {
    // Needs both the git branch variable and the branch pattern; if either is missing the for
    // yields None and the getOrElse below throws. String.matches needs a full match. Example:
    // branch feature/x with pattern master does not match, so the task is skipped only when the
    // skip option is set. A no-pull-request marker skips the task regardless of the branch.
    val optSkipTask = for {
      branch <- getBambooVariable(taskContext, "repository.git.branch")
      taskConfig = taskContext.getConfigurationMap
      branchPattern <- Option(taskConfig.get(SonarTaskConfigConstants.IncrementalModeGitBranchPatternField))
    } yield {
        (!branch.matches(branchPattern) && skipTaskIfIncrementalNotMatches(taskConfig)) ||
          skipTaskIfIncrementalNoPullRequest(taskContext)
    }

    optSkipTask.getOrElse(throw new IllegalStateException("SONAR4BAMBOO: was not able to determine Git branch."))
  }

  private def getLicenseError(taskContext: TaskContext): Option[String] = {
    Option(taskContext.getRuntimeTaskContext.get(SonarLicenseError))
  }

  private def skipTaskIfIncrementalNoPullRequest(taskContext: TaskContext) = {
    // Only the presence of the SonarNoPullRequest entry counts; its value is never examined.
    Option(taskContext.getRuntimeTaskContext.get(SonarNoPullRequest)).isDefined
  }

  /**
   * True only when the incremental-not-possible field equals the skip-task value exactly.
   */
  private def skipTaskIfIncrementalNotMatches(config: ConfigurationMap) = Option(config.get(SonarTaskConfigConstants.IncrementalModeNotPossibleField)) match {
    case Some(incrementalNotPossible) if incrementalNotPossible == SonarTaskConfigConstants.IncrementalModeSkipTaskField => true
    case _ => false
  }

  /**
   * @return None if variable is missing or empty
   */
  private def getBambooVariable(taskContext: TaskContext, variableKey: String): Option[String] = {
    val buildVariables = customVariableContext.getVariableContexts
    Option(buildVariables.get(variableKey)) match {
      case Some(variable) if variable.getValue.nonEmpty => Option(variable.getValue)
      case _ => None
    }
  }

  private def isIncrementalModeEnabled(taskContext: TaskContext): Boolean = {
    taskContext.getConfigurationMap.getAsBoolean(SonarTaskConfigConstants.IncrementalModeField)
  }

  /**
   * Combined with the runtime option in executeSonarAnalysis; when it is false, quality gates are
   * never fetched for this task type.
   */
  protected def shouldCheckQualityGates: Boolean

  private def fetchQualityGateStatus(taskContext: TaskContext): TaskResult = {
    // A new SonarClientImpl is made on each call. The breaker produces the returned TaskResult,
    // and breakBuild is taken from the runtime option.
    val buildBreaker = new QgStatusBuildBreaker(new SonarClientImpl)(customVariableContext)
    val breakBuild = shouldBreakBuildOnBrokenQualityGate(taskContext)
    buildBreaker.breakBuildIfQualityGatesFailed(taskContext, breakBuild)
  }

  private def checkBuildResult(logMemorizer: LogMemorisingInterceptor, externalProcess: ExternalProcess, taskContext: TaskContext): (TaskResult, List[String]) = {
    // checkReturnCode against 0 makes any non-zero exit fail the builder, whatever the log parsing
    // finds.
    val taskResultBuilder = TaskResultBuilder.newBuilder(taskContext).checkReturnCode(externalProcess, 0)
    val buildResult = taskContext.getBuildContext.getBuildResult

    val emittedLogLines = logMemorizer.getLogEntries.asScala.toList
    // With no parser the result defaults to no errors, no visit URL and no task id.
    val (sonarErrors, sonarVisitUrl, taskId) = getLogParser(taskContext.getBuildLogger).map(_.parseLog(emittedLogLines)).getOrElse((Nil, None, None))
    
    sonarVisitUrl.map(url => {
      // Visit URLs build up across the tasks of one build: the stored list is decoded, this task's
      // id and URL are appended, and the list is encoded again. SonarVisitUrl keeps only the
      // latest URL. Example: one earlier entry plus this task gives two entries.
      val visitUrls = Option(buildResult.getCustomBuildData.get(SonarTasksVisitUrls)).
        map(SonarBuildResultSummary.fromTaskResultVisitUrls(_).toArray).
        getOrElse(Array.empty[TaskResultVisitUrl]) :+ TaskResultVisitUrl(taskContext.getId, url)

      buildResult.getCustomBuildData.put(SonarTasksVisitUrls, SonarBuildResultSummary.toTaskResultVisitUrls(visitUrls))
      buildResult.getCustomBuildData.put(SonarVisitUrl, url)
    })

    // put runtime context elements into build result
    Option(taskContext.getRuntimeTaskContext.get(SonarHostUrl)).map { url =>
      buildResult.getCustomBuildData.put(SonarHostUrl, url)
    }

    Option(taskContext.getRuntimeTaskContext.get(DisplaySonarHostUrl)).map { url =>
      buildResult.getCustomBuildData.put(DisplaySonarHostUrl, url)
    }

    debug(s"Checking quality gate for $taskId...")

    // Parsed Sonar errors fail the task only when the fail-for-Sonar-errors flag is set; otherwise
    // they are dropped and Nil is returned. The return-code check still applies in the else
    // branch.
    if (shouldFailBuildForSonarErrors(taskContext.getConfigurationMap) && sonarErrors.nonEmpty) {
      debug(s"Failed build with Sonar error(s): ${sonarErrors.mkString("\n")}")
      (taskResultBuilder.failedWithError().build, sonarErrors)
    } else {
      debug(s"Analysis successful.")
      (taskResultBuilder.build, Nil)
    }
  }

  private def shouldFailBuildForSonarErrors(config: ConfigurationMap): Boolean =
    config.getAsBoolean(SonarTaskConfigConstants.FailBuildForSonarErrorsField)

  private def getCommandLine(taskContext: TaskContext): List[String] = {
    val config = taskContext.getConfigurationMap

    // Arguments are ordered as the subclass string, then the collapsed additional properties, then
    // the branch or pull request parameters, each joined by a space.
    val args = new StringBuilder(getCommandLineArgs(config))
    // note: following config parameters may contain secrets. If logging the commandLine, these
    // will get obfuscated.
    if (Option(config.get(SonarTaskConfigConstants.AdditionalPropertiesField)).getOrElse("").nonEmpty) {
      // Collapsing all whitespace, newlines included, lets additional properties written on
      // several lines be tokenised as one command line.
      args.append(" ").append(config.get(SonarTaskConfigConstants.AdditionalPropertiesField).replaceAll("\\s+", " "))
    }

    val sonarBranchOrPrParamDeducer = new SonarBranchOrPrParamAnalyzer()
    val branchArgs = sonarBranchOrPrParamDeducer.deduceSonarAnalysisParameters(taskContext)
    branchArgs.foreach(s => args ++= s" $s")

    // split the argument string into tokens like a command line
    val tokenizedArgs = CommandlineStringUtils.tokeniseCommandline(args.toString).asScala.toList
    // The executable path goes first, so the process command is the path followed by its
    // arguments.
    getExecutablePath(config, taskContext) :: tokenizedArgs
  }

  protected def buildEnv(config: ConfigurationMap, taskContext: TaskContext): Map[String, String] = {
    val envVars = config.get("environmentVariables")
    // Backslashes in the assignment string are kept as written rather than treated as escapes.
    val processBackslashes = false
    environmentVariableAccessor.splitEnvironmentAssignments(envVars, processBackslashes).asScala.toMap
  }

  protected def getExecutablePath(config: ConfigurationMap, taskContext: TaskContext): String = {
    // Candidates are tried in order: home itself, home/executable, home/alternative,
    // home/bin/executable. home/bin/alternative is returned unchecked as the last fallback.
    val home = getExecutableHome(config, taskContext)
    addBuildLogEntry(s"Going to use executable home $home", taskContext)
    val pathToExecutable = new File(home, capabilityHelper.getExecutableName)

    if (isExecutable(new File(home))) { // home == path to executable
      new File(home).getAbsolutePath
    } else if (isExecutable(pathToExecutable)) { // home/executable
      pathToExecutable.getAbsolutePath
    } else if (isExecutable(new File(home, capabilityHelper.getAlternativeExecutableName))) { // home/alternative executable
      new File(home, capabilityHelper.getAlternativeExecutableName).getAbsolutePath
    } else if (isExecutable(new File(new File(home, "bin"), capabilityHelper.getExecutableName))) { // home/bin/executable
      new File(new File(home, "bin"), capabilityHelper.getExecutableName).getAbsolutePath
    } else { // home/bin/alternative executable
      new File(new File(home, "bin"), capabilityHelper.getAlternativeExecutableName).getAbsolutePath
    }
  }

  private def isExecutable(file: File): Boolean = {
    // A directory or a file that is not executable is rejected, so a home directory falls through
    // to the child lookups.
    file.exists() && file.isFile && file.canExecute
  }

  protected def getExecutableHome(config: ConfigurationMap, taskContext: TaskContext): String = {
    // Example: an executable field of X gives the key defaultKey.X. If that capability has no
    // value, the default capability key is looked up instead.
    val capabilityKey = if(!isExecutableDefined(config)) {
      // no executable configured: use the capability key
      capabilityHelper.getCapabilityKey
    } else {
      // otherwise use the configured executable's variant
      s"${capabilityHelper.getDefaultCapabilityKey}.${config.get(SonarTaskConfigConstants.ExecutableField)}"
    }

    var capabilityValue = capabilityContext.getCapabilityValue(capabilityKey)
    if (Option(capabilityValue).isEmpty) {
      capabilityValue = capabilityContext.getCapabilityValue(capabilityHelper.getDefaultCapabilityKey)
    }

    capabilityValue
  }

  private def isExecutableDefined(config: ConfigurationMap) = {
    Option(config.get(SonarTaskConfigConstants.ExecutableField)).getOrElse("").nonEmpty
  }

  /**
   * Returning None means no Sonar errors, visit URL or task id are taken from the log.
   */
  protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser]

  /**
   * The returned string is tokenised together with the additional properties, so it follows the
   * same command line quoting rules.
   */
  protected def getCommandLineArgs(config: ConfigurationMap): String

  private def logPreparationLogLines(taskContext: TaskContext): Unit = {
    // Each line goes straight to the build logger, before withTaskLogging is entered.
    val logLines = taskContext.getRuntimeTaskContext.get(SonarConstants.PreparationLog).split("\n")
    logLines.foreach(l => taskContext.getBuildLogger.addBuildLogEntry(l))
  }
}
