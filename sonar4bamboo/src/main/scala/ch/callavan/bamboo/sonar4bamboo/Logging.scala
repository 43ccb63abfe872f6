package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.task.{TaskContext, TaskDefinition}
import org.apache.log4j
import org.apache.log4j.Logger

trait Logging {

  protected def ContextLogPrefix: String = ""

  /**
   * Stays null until the app logger name prefix no longer contains "MissingAppName"; before that
   * every call builds a new logger.
   */
  @volatile private var logger: Logger = null

  /**
   * The logger is only cached once the application name is known,
   * otherwise a fresh one is created on each call.
   */
  private def log: Logger = {
    logger match {
      case l: Logger => l
      case _ => ch.callavan.atlassian.Logging.appLoggerNamePrefix match {
        case existingApp if !existingApp.contains ("MissingAppName") =>
          logger = log4j.Logger.getLogger (ch.callavan.atlassian.Logging.appLoggerNamePrefix + "." + getClass.getName)
          logger
        case _ =>
          log4j.Logger.getLogger (ch.callavan.atlassian.Logging.appLoggerNamePrefix + "." + getClass.getName)
      }
    }
  }

  private def appLogMsgPrefix = s"callavan-${ch.callavan.atlassian.Logging.appName} $ContextLogPrefix "

  def debug[T](msg: => T): Unit = {
    val taskLog = Logging.logScope

    // The message is by-name, so it is built only when the app log or the task scope wants debug
    // output.
    if (log.isDebugEnabled || taskLog.debugEnabled) {
      // Evaluated once so both sinks get the same text and any side effects of the message run
      // only once.
      val line = msg
      log.debug(appLogMsgPrefix + line)
      taskLog.debug(Logging.LogPrefix + line)
    }
  }

  def debug[T](msg: => T, e: Throwable): Unit = {
    val taskLog = Logging.logScope

    if (log.isDebugEnabled || taskLog.debugEnabled) {
      val line = msg
      log.debug(appLogMsgPrefix + line, e)
      log.debug("") // extra newline
      // The task log gets only the exception's toString, appended without a separator, and no
      // stack trace.
      taskLog.debug(Logging.LogPrefix + line + e.toString)
    }
  }

  def info(msg: String): Unit = {
    log.info(appLogMsgPrefix + msg)
    // This goes through the scope's debug, so a task's scope keeps it only when task debug is
    // enabled.
    Logging.logScope.debug(Logging.LogPrefix + msg)
  }

  def warn(msg: String): Unit = {
    log.warn(appLogMsgPrefix + msg)
    Logging.logScope.debug(Logging.LogPrefix + msg)
  }

  def warn(msg: String, t: Throwable): Unit = {
    log.warn(appLogMsgPrefix + msg, t)
    Logging.logScope.debug(Logging.LogPrefix + msg)
  }

  def error(msg: String): Unit = {
    log.error(appLogMsgPrefix + msg)
    Logging.logScope.error(Logging.LogPrefix + msg)
  }

  def error(msg: String, t: Throwable): Unit = {
    log.error(appLogMsgPrefix + msg, t)
    Logging.logScope.error(Logging.LogPrefix + msg)
  }

  def time[T](description: String)(block: => T): T =
    // Only the app log's debug level turns timing on; the task debug flag does not.
    if (log.isDebugEnabled) {
      val start = System.nanoTime()
      debug(s"Started: $description.")
      val result: T = block
      // Converts nanoseconds to milliseconds, e.g. 2500000 ns gives 2.5ms.
      debug(s"Took: ${(System.nanoTime() - start) / 1000000.0}ms for: $description.")
      result
    } else block

  def addErrorLogEntry(msg: String, taskContext: TaskContext): Unit = {
    log.info(appLogMsgPrefix + msg)
    taskContext.getBuildLogger.addErrorLogEntry(Logging.LogPrefix + msg)
  }

  def addBuildLogEntry(msg: String, taskContext: TaskContext): Unit = {
    log.info(appLogMsgPrefix + msg)
    taskContext.getBuildLogger.addBuildLogEntry(Logging.LogPrefix + msg)
  }
}

object Logging {

  val LogPrefix = "SONAR4BAMBOO: "

  /**
   * Used by tasks to enable build logging of debug messages.
   *
   * The scope is held per thread, outside of a task the
   * messages only go into the application log.
   */
  private val currentScope: ThreadLocal[BuildLogScope] = new ThreadLocal[BuildLogScope] {
    // Every thread starts outside a build, so logScope never returns null.
    override def initialValue(): BuildLogScope = OutsideBuildScope
  }

  private def logScope: BuildLogScope = currentScope.get

  /**
   * In trait [[ch.callavan.bamboo.sonar4bamboo.Logging]] messages are
   * written into task log when debug is enabled or
   * message is an error message.
   */
  trait BuildLogScope {

    def debugEnabled: Boolean

    def error(msg: String): Unit

    def debug(msg: String): Unit

  }

  /**
   * When logging outside of a build, the logging
   * is only done into the application log.
   */
  private object OutsideBuildScope extends BuildLogScope {

    override val debugEnabled: Boolean = false

    override def error(msg: String): Unit = {}

    override def debug(msg: String): Unit = {}
  }

  /**
   * Tasks logging into Bamboo build.
   */
  private class BuildRunningLogger(logger: BuildLogger, val debugEnabled: Boolean) extends BuildLogScope {

    override def error(msg: String): Unit = logger.addErrorLogEntry(msg)

    override def debug(msg: String): Unit = if (debugEnabled) logger.addBuildLogEntry(msg)
  }

  /**
   * Triggers plugin logs to a build log when the flag is enabled in the task.
   */
  def withTaskLogging[T](taskCtx: TaskContext)(toRun: => T): T = {
    val debugEnabled = taskDebugEnabled(taskCtx.getConfigurationMap)
    val scope = new BuildRunningLogger(taskCtx.getBuildLogger, debugEnabled)
    withLogScope(toRun, scope)
  }

  /**
   * Class used by tasks to stash their log output in memory.
   */
  class StashTaskLogger(val debugEnabled: Boolean) extends BuildLogScope {

    private val logLines = scala.collection.mutable.ArrayBuffer[String]()

    def toLogString(): String =
      logLines.mkString("\n")

    override def error(msg: String): Unit = logLines.append(msg)

    override def debug(msg: String): Unit =
      // Errors are always kept, while debug lines are kept only when the flag is set.
      if (debugEnabled) logLines.append(msg)
  }

  /**
   * Puts logs from the task into a stash.
   */
  def withStashedLogging[T](task: TaskDefinition)(toRun: => T): (T, String) = {
    val config = task.getConfiguration
    val debugEnabled = taskDebugEnabled(config)
    val scope = new StashTaskLogger(debugEnabled)
    val result: T = withLogScope(toRun, scope)
    // The stash is read after the previous scope is restored. If toRun throws, no log string is
    // returned.
    result -> scope.toLogString()
  }

  private def taskDebugEnabled[T](config: java.util.Map[String, String]): Boolean =
    // A missing key counts as false. Only "true", in any letter case, enables debug.
    java.lang.Boolean.parseBoolean(config.getOrDefault(EnableDebugBuildLog, false.toString))

  // runs the block with the given scope and restores the previous one afterwards
  private def withLogScope[T](toRun: => T, scope: BuildLogScope): T = {
    val before = currentScope.get
    try {
      currentScope.set(scope)
      toRun
    } finally {
      // Restoring in finally, even when toRun throws, keeps a finished task's logger from staying
      // on a reused thread. It also lets scopes nest.
      currentScope.set(before)
    }
  }

}
