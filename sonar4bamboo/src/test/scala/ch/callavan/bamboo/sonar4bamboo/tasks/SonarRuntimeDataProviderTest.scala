/*
 * Builds a task through TestBuild against global server config 1, named Local, and reads the
 * runtime data map that serverSide() returns. The tests check how task fields and server settings
 * decide the quality-gate option, the login and password, the branch parameter name and the flag
 * for a missing server.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.TestBuild
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host.Base64EncryptionService

import scala.jdk.CollectionConverters._
import scala.util.Using

/** The runtime data the server side computes from the task and the global server configuration. */
class SonarRuntimeDataProviderTest {
  private val T = java.lang.Boolean.TRUE
  private val F = java.lang.Boolean.FALSE
  /**
   * Every task selects global config 1; the task pairs are appended after these, so a test's own
   * value for either key replaces it.
   */
  private val Global = Map(SonarServerSelectionField -> FromGlobalServerConfig, ChosenSonarConfigIdField -> "1")

  /**
   * Server values are AnyRef so that flags can go in as java.lang.Boolean; Using closes the
   * TestBuild once serverSide() has returned.
   */
  private def data(task: (String, String)*)(server: (String, AnyRef)*): Map[String, String] =
    Using.resource(new TestBuild(Global ++ task, Map("ServerName" -> "Local") ++ server))(_.build.serverSide().asScala.toMap)

  @Test def qualityGateOption(): Unit = {
    def qg(task: (String, String)*)(server: (String, AnyRef)*) = data(task*)(server*)(SonarQualityGateOption)
    val (option, old) = (BrokenQualityGateOptionField, OldFailBuildForBrokenQualityGatesField)
    // With the server's breaker enabled and OverrideQgBuildBreaker false, break-build wins even
    // over a task's "skip".
    assertEquals("break-build", qg(option -> "skip")("OverrideQgBuildBreaker" -> F, "EnableQgBuildBreaker" -> T))
    assertEquals("break-build", qg(old -> "true")("EnableQgBuildBreaker" -> F))
    assertEquals("break-build", qg(old -> "false")("EnableQgBuildBreaker" -> T))
    // With no server settings, a task's "skip" wins over the old true flag.
    assertEquals("skip", qg(option -> "skip", old -> "true")())
    assertEquals("break-build", qg(option -> "")("EnableQgBuildBreaker" -> T))
    // Reading the server from the build context drops the server's breaker, so an empty option
    // gives "skip".
    assertEquals("skip", qg(SonarServerSelectionField -> FromBuildContext, option -> "")("EnableQgBuildBreaker" -> T))
  }

  @Test def credentials(): Unit = {
    def auth(task: (String, String)*)(server: (String, AnyRef)*) = {
      val d = data(task*)(server*)
      (d.get(SonarLogin), d.get(SonarPassword))
    }
    val secret = new Base64EncryptionService().encrypt("secret")
    // An overridden login becomes a ${bamboo.<variable>} reference, and the server password is
    // then not passed at all.
    assertEquals((Some("${bamboo.myLogin}"), None), auth(OverrideSonarLoginField -> "true",
      OverrideSonarLoginVariableField -> "myLogin")("ServerUsername" -> "admin", "ServerPassword" -> "pw"))
    // A ServerPwBambooVar replaces the stored password with a ${bamboo.pw} reference.
    assertEquals((Some("admin"), Some("${bamboo.pw}")), auth()("ServerUsername" -> "admin", "ServerPwBambooVar" -> "pw", "ServerPassword" -> secret))
    assertEquals((Some("admin"), Some("secret")), auth()("ServerUsername" -> "admin", "ServerPassword" -> secret))
    // An unencrypted stored password "plain" comes through unchanged.
    assertEquals((Some("admin"), Some("plain")), auth()("ServerUsername" -> "admin", "ServerPassword" -> "plain"))
    // A user token, or a variable naming one, fills only the login and never the password.
    assertEquals((Some("${bamboo.tok}"), None), auth()("ServerTokenBambooVar" -> "tok", "ServerUsertoken" -> secret))
    assertEquals((Some("secret"), None), auth()("ServerUsertoken" -> secret))
  }

  @Test def branchParameterName(): Unit = {
    def name(task: (String, String)*)(overrideFlag: java.lang.Boolean) =
      data(task*)("UseLegacyBranching" -> T, "OverrideLegacyBranching" -> overrideFlag)(ChosenSonarBranchField)
    // Allowing the override lets the task's "false" pick SonarBranchName; with the flag off, the
    // same task field gives SonarBranch.
    assertEquals(SonarBranchName, name(LegacySonarBranchField -> "false")(T))
    assertEquals(SonarBranch, name(LegacySonarBranchField -> "false")(F))
  }

  @Test def serverNotFound(): Unit = {
    // No server config has id 99, so the data carries the not-found flag and no host URL.
    val missing = data(ChosenSonarConfigIdField -> "99")()
    assertEquals(Some("true"), missing.get(SonarServerNotFound))
    assertFalse(missing.contains(SonarHostUrl))
  }
}
