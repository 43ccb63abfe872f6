/*
 * Masks Sonar login and password values in Bamboo build log lines. Bamboo calls init with the
 * build context, which call later returns unchanged, and passes each normal and error log entry to
 * intercept. Only SimpleLogEntry instances are handled. Their unstyled text is filtered by a
 * regex, and if anything changed, the new text is written into the entry's private "log" field by
 * reflection.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.lang.reflect.Field

import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.bamboo.build.logger.LogInterceptor
import com.atlassian.bamboo.build.{CustomBuildProcessorServer, LogEntry, SimpleLogEntry}
import com.atlassian.bamboo.v2.build.BuildContext

/**
 * Custom log interceptor to obfuscate Sonar credentials
 */
class SonarCredentialsLogObfuscator extends LogInterceptor with CustomBuildProcessorServer with Logging {

  /**
   * Matches a sonar.*login or sonar.*password key followed by "=" and its value up to whitespace,
   * so "sonar.login=abc x" becomes "sonar.login=****** x".
   */
  val SonarPasswordRe = """(sonar[.].*?[.]?(login|password))=(\S*)"""

  var buildContext: BuildContext = _

  override def call(): BuildContext = buildContext

  override def init(buildContext: BuildContext): Unit = this.buildContext = buildContext

  override def intercept(logEntry: LogEntry): Unit = {
    logEntry match {
      case simpleLogEntry: SimpleLogEntry =>
        val logMsg = logEntry.getUnstyledLog
        val logWithHiddenPasswords = filterPasswords(logMsg)

        if (logWithHiddenPasswords != logMsg) {
          getField(simpleLogEntry).foreach(f => {
            f.setAccessible(true)
            f.set(logEntry, logWithHiddenPasswords)
          })
        }

      case other => // ignore
    }
  }

  /**
   * Looks up "log" on the entry's own class, then on its direct superclass; if both fail, logs an
   * error and returns None, so the entry stays unmasked.
   */
  private def getField(entry: SimpleLogEntry): Option[Field] = {
    def getFromSuperClass(entry: SimpleLogEntry, logFieldName: String) = try {
      Some(entry.getClass.getSuperclass.getDeclaredField(logFieldName))
    } catch {
      case _: Exception =>
        error("Failed to obfuscate the credentials in the build log")
        None
    }

    val logFieldName = "log"
    try {
      Option(entry.getClass.getDeclaredField(logFieldName)) match {
        case Some(l) =>
          Some(l)
        case None =>
          getFromSuperClass(entry, logFieldName)
      }
    } catch {
      case _: Exception =>
        getFromSuperClass(entry, logFieldName)
    }
  }

  override def interceptError(logEntry: LogEntry): Unit = intercept(logEntry)

  private def filterPasswords(logMsg: String): String = logMsg.replaceAll(SonarPasswordRe, "$1=******")

}
