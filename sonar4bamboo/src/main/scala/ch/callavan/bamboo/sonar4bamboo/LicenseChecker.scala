/*
 * Turns the plugin license reported by the UPM license manager into None when the license is
 * usable, or into a LicenseIssue carrying a user-facing message. validateLicense fetches the
 * license and converts UPM options to Scala options through the RichJOption implicit. For a valid
 * license it measures the distance to the expiry date with getDiff; for an invalid one,
 * handleLicenseError maps the reported LicenseError to a message. LicenseWarning marks a condition
 * that is only warned about, InvalidLicenseInfo one that makes the license unusable.
 */
package ch.callavan.bamboo.sonar4bamboo

import java.util.Date

import scala.concurrent.duration.{DAYS, MILLISECONDS}

import com.atlassian.upm.api.license.entity.LicenseError
import com.atlassian.upm.api.license.entity.LicenseError._
import com.atlassian.upm.api.license.PluginLicenseManager
import com.atlassian.upm.api.license.entity.PluginLicense

/**
 * Sealed, so matches on a LicenseIssue only need to cover the two case classes declared here.
 */
sealed trait LicenseIssue
case class LicenseWarning(text: String) extends LicenseIssue
case class InvalidLicenseInfo(reason: String) extends LicenseIssue

object LicenseChecker {
  implicit final class RichJOption[T](val optional: com.atlassian.upm.api.util.Option[T]) {
    def asScala: Option[T] =
      // A null wrapper stays null rather than becoming None, and a defined wrapper holding null
      // becomes None through Option(...).
      if (optional == null) null else if (optional.isDefined) Option(optional.get) else None
  }

  val NoInfoMsg                       = "License could not be verified for Sonar for Bamboo due to an internal error."
  val LicenseExpiredMsg               = "Your license of Sonar for Bamboo has expired. Please renew your license."
  val UnknownLicenseErrorMsg          = "An unknown error occurred while retrieving license information for Sonar for Bamboo."
  val EvaluationLicenseExpiredMsg     = "Your evaluation license of Sonar for Bamboo has expired. If you like Sonar for Bamboo, please consider buying a permanent license."
  val MaintenanceExpiredMsg           = "Your license of Sonar for Bamboo has expired. If you like this app, please consider buying a permanent license."
  val NoLicenseFoundMsg               = "No license found for Sonar for Bamboo. Please go to the Universal Plug-in Manager to purchase one."
  val ExpiringSoonWarningMsg          = "Your evaluation license of Sonar for Bamboo will expire soon. If you like this app, please consider buying a permanent license."
  val UnresolvedExceptionMsg          = "Failed to retrieve license information for Sonar for Bamboo app."
  val TypeMismatchMsg                 = "Your Sonar for Bamboo license does not match the license for this installation. Please get the right license and try again."
  val UserMismatchMsg                 = "Your Sonar for Bamboo installation is licensed for a different number of users than your Bamboo installation."
  val VersionMismatchMsg              = "Your license for maintenance of Sonar for Bamboo is not valid for this version. Please renew your license."
  val EditionMismatchMsg              = "Your license for maintenance of Sonar for Bamboo is not valid for this edition. Please renew your license."
}

class LicenseChecker(licenseManager: PluginLicenseManager) extends Logging {

  import LicenseChecker._

  /**
   * Whole-day threshold compared against getDiff's result for the expiring-soon warning.
   */
  val TwoWeek = 14

  /**
    * Returns None if the license is active or the issue as Some.
    */
  def validateLicense(currentDate: Date = new Date()): Option[LicenseIssue] =
    // Without a license manager nothing can be queried, so this returns NoInfoMsg without trying.
    if (Option(licenseManager).isEmpty) {
      Some(InvalidLicenseInfo(LicenseChecker.NoInfoMsg))
    } else {
      try {
        // Three outcomes: a license, None when no license is installed, or null when the manager
        // returned a null option, which counts as no issue.
        licenseManager.getLicense.asScala match {
          case Some(license) =>
            if (license.isValid) {
              license.getExpiryDate.asScala match {
                case Some(expiryDate) =>
                  // getDiff truncates to whole days, so an expiry 14 days 23 hours away gives 14
                  // and warns, while 15 days gives 15 and does not.
                  if (getDiff(currentDate, expiryDate.toDate) <= TwoWeek)
                    Some(LicenseWarning(LicenseChecker.ExpiringSoonWarningMsg))
                  else None
                case _ => None
              }
            } else {
              license.getError.asScala match {
                case Some(e: LicenseError) =>
                  handleLicenseError(license, e)
                case _ =>
                  warn("No license info found")
                  Some(InvalidLicenseInfo(LicenseChecker.UnknownLicenseErrorMsg))
              }
            }
          case None =>
            Some(InvalidLicenseInfo(LicenseChecker.NoLicenseFoundMsg))
          case null =>
            None
        }
      } catch {
        // Any exception from the manager or the license accessors becomes an InvalidLicenseInfo
        // instead of propagating.
        case e: Exception =>
          warn("Failed to retrieve license information", e)
          Some(InvalidLicenseInfo(LicenseChecker.UnresolvedExceptionMsg))
      }
    }

  /**
   * Every branch yields Some, so an invalid license always produces an issue.
   */
  private def handleLicenseError(l: PluginLicense, e: LicenseError): Some[LicenseWarning | InvalidLicenseInfo] =
    e match {
      case EXPIRED =>
        // Evaluation is checked first, so an expired evaluation license gets the evaluation
        // message whatever its other flags.
        val errorMessage = if (l.isEvaluation) {
          LicenseChecker.EvaluationLicenseExpiredMsg
        } else if (!l.isDataCenter && l.isMaintenanceExpired) {
          // An expired non-Data-Center license whose maintenance has expired gets only a warning;
          // the return leaves the method at once and skips the InvalidLicenseInfo wrapping below.
          return Some(LicenseWarning(LicenseChecker.MaintenanceExpiredMsg))
        } else {
          LicenseChecker.LicenseExpiredMsg
        }
        Some(InvalidLicenseInfo(errorMessage))
      case TYPE_MISMATCH =>
        Some(InvalidLicenseInfo(LicenseChecker.TypeMismatchMsg))
      case USER_MISMATCH =>
        Some(InvalidLicenseInfo(LicenseChecker.UserMismatchMsg))
      case VERSION_MISMATCH =>
        Some(InvalidLicenseInfo(LicenseChecker.VersionMismatchMsg))
      case EDITION_MISMATCH =>
        Some(InvalidLicenseInfo(LicenseChecker.EditionMismatchMsg))
      case _ =>
        warn("Unknown license error")
        Some(InvalidLicenseInfo(LicenseChecker.UnknownLicenseErrorMsg))
    }

  private def getDiff(date1: Date, date2: Date): Long = {
    // The difference is absolute, so argument order does not matter and past dates count like
    // future ones.
    def diffInMillis = Math.abs(date2.getTime - date1.getTime)
    return DAYS.convert(diffInMillis, MILLISECONDS)
  }
}
