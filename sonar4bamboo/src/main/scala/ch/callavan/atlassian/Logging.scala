/*
 * Gives any class an SLF4J logger named from a shared app name plus that class's runtime name.
 * Each message is prefixed with the app name and an optional per-class context string. The logger
 * is built on first use. A logger built before appName is assigned is not kept, so later calls
 * pick up the real name.
 */
package ch.callavan.atlassian

import org.slf4j.LoggerFactory

object Logging {

  /**
   * Volatile so an assignment made on one thread is seen by logger lookups on others.
   */
  @volatile var appName = "MissingAppName"

  def appLoggerNamePrefix: String = {
    s"callavan-$appName"
  }
}

trait Logging { self =>

  protected def ContextLogPrefix = ""

  @volatile private var logger: org.slf4j.Logger = _

  private def log: org.slf4j.Logger = {
    // Reads the field once, so the null check and the return use the same reference.
    val theLogger = logger
    if (theLogger != null) {
      theLogger
    } else {
      // The name is prefix, dot, runtime class, e.g. "callavan-app.com.x.Foo" when appName is "app".
      val newLogger = LoggerFactory.getLogger(Logging.appLoggerNamePrefix + "." + self.getClass.getName)
      // only cache the logger once the app name has been set
      if (!Logging.appLoggerNamePrefix.contains("MissingAppName")) logger = newLogger
      newLogger
    }
  }

  private def appLogMsgPrefix: String = {
    "callavan-" + Logging.appName + " " + ContextLogPrefix + " "
  }

  /**
   * The message is by-name and is built only when debug is enabled.
   */
  def debug[T](msg: => T): Unit = {
    if (log.isDebugEnabled()) {
      log.debug(appLogMsgPrefix + msg)
    }
  }

  def debug[T](msg: => T, e: Throwable): Unit = {
    if (log.isDebugEnabled()) {
      log.debug(appLogMsgPrefix + msg, e)
    }
  }

  def info(msg: String): Unit = {
    log.info(appLogMsgPrefix + msg)
  }

  def info(msg: String, t: Throwable): Unit = {
    log.info(appLogMsgPrefix + msg, t)
  }

  def warn(msg: String): Unit = {
    log.warn(appLogMsgPrefix + msg)
  }

  def warn(msg: String, t: Throwable): Unit = {
    log.warn(appLogMsgPrefix + msg, t)
  }

  def error(msg: String): Unit = {
    log.error(appLogMsgPrefix + msg)
  }

  def error(msg: String, t: Throwable): Unit = {
    log.error(appLogMsgPrefix + msg, t)
  }

  /**
   * The block runs exactly once either way. Elapsed nanoseconds are divided by 1,000,000, so
   * 2,500,000 ns logs as 2.5ms.
   */
  def time[T](description: String)(block: => T): T = {
    if (log.isDebugEnabled()) {
      val start = System.nanoTime()
      debug(s"Started: $description.")
      val result = block
      debug(s"Took: ${(System.nanoTime() - start) / (1000.0 * 1000.0)}ms for: $description.")
      result
    } else {
      block
    }
  }
}
