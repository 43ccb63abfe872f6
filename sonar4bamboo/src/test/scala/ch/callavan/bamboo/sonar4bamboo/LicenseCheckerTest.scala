/*
 * Drives LicenseChecker.validateLicense with PluginLicense objects built from flags. Each case
 * checks whether the result is no finding, a LicenseWarning, or an InvalidLicenseInfo with a given
 * message. `opt` maps null to the UPM none option, so an unset expiry or error reads as absent
 * rather than as a null value.
 */
package ch.callavan.bamboo.sonar4bamboo

import com.atlassian.upm.api.license.PluginLicenseManager
import com.atlassian.upm.api.license.entity.{LicenseError, PluginLicense}, LicenseError._
import com.atlassian.upm.api.util.Option as UOption
import org.joda.time.DateTime
import org.junit.jupiter.api._, Assertions._
import LicenseChecker._

class LicenseCheckerTest {

  private val Now = DateTime.now
  private def bad(msg: String) = Some(InvalidLicenseInfo(msg))
  private def opt[T](t: T) = if (t == null) UOption.none[T]() else UOption.some(t)

  private def check(valid: Boolean = false, expiry: DateTime = null, error: LicenseError = null,
    eval: Boolean = false, dc: Boolean = false, maint: Boolean = false) =
    new LicenseChecker(() => UOption.some(new PluginLicense {
      def getExpiryDate = opt(expiry)
      def getError = opt(error)
      def isValid = valid; def isEvaluation = eval; def isDataCenter = dc; def isMaintenanceExpired = maint
    })).validateLicense(Now.toDate)

  @Test def validOrExpiringSoon(): Unit = {
    assertEquals(None, check(valid = true))
    // Fifteen days ahead gives no warning, while 14 days 23 hours warns, so the expiring-soon
    // boundary lies between the two.
    assertEquals(None, check(valid = true, expiry = Now.plusDays(15)))
    assertEquals(Some(LicenseWarning(ExpiringSoonWarningMsg)), check(valid = true, expiry = Now.plusDays(14).plusHours(23)))
  }

  @Test def licenceErrors(): Unit = {
    // An expired evaluation licence is invalid. An expired non-evaluation, non-DC licence with
    // maintenance expired only warns. With DC set, or without the maintenance flag, it is invalid
    // as expired.
    assertEquals(bad(EvaluationLicenseExpiredMsg), check(error = EXPIRED, eval = true, maint = true))
    assertEquals(Some(LicenseWarning(MaintenanceExpiredMsg)), check(error = EXPIRED, maint = true))
    assertEquals(bad(LicenseExpiredMsg), check(error = EXPIRED, maint = true, dc = true))
    assertEquals(bad(LicenseExpiredMsg), check(error = EXPIRED))
    // Each mismatch error maps to its own message; ROLE_UNDEFINED falls through to the
    // unknown-error message.
    assertEquals(List(TypeMismatchMsg, UserMismatchMsg, VersionMismatchMsg, EditionMismatchMsg, UnknownLicenseErrorMsg).map(bad),
      List(TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH, EDITION_MISMATCH, ROLE_UNDEFINED).map(e => check(error = e)))
    // A licence that is neither valid nor carries an error gives the unknown-error message.
    assertEquals(bad(UnknownLicenseErrorMsg), check())
  }

  @Test def failingOrMissingManager(): Unit = {
    // A manager whose lookup throws yields UnresolvedExceptionMsg, while a null manager yields
    // NoInfoMsg.
    val failing: PluginLicenseManager = () => throw new IllegalStateException("down")
    assertEquals(bad(UnresolvedExceptionMsg), new LicenseChecker(failing).validateLicense())
    assertEquals(bad(NoInfoMsg), new LicenseChecker(null).validateLicense())
  }
}
