/*
 * Checks two helpers that read a task's raw config map. An explicit sonarServerSelection decides
 * the choice of global server config before the old useGlobalSonarServerConfig flag, and an empty
 * map gives false. The second helper parses the chosen config id.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SonarTaskConfigHelperTest {
  private def global(config: (String, String)*) = SonarTaskConfigHelper.useGlobalSonarServerConfig(config.toMap.asJava)
  private def id(config: (String, String)*) = SonarTaskConfigHelper.sonarServerConfigId(config.toMap.asJava)

  @Test def explicitSelectionWinsOverTheOldFlag(): Unit = {
    assertFalse(global("sonarServerSelection" -> "fromBuildContext", "useGlobalSonarServerConfig" -> "true"))
    assertTrue(global("sonarServerSelection" -> "fromGlobalServerConfig", "useGlobalSonarServerConfig" -> "false"))
    assertTrue(global("useGlobalSonarServerConfig" -> "true"))
    assertFalse(global())
  }

  @Test def configIdIsANumberOrNone(): Unit = {
    // The id is trimmed before parsing; blank text, non-numeric text or a missing key gives None.
    assertEquals(Some(12), id("chosenSonarConfigId" -> " 12 "))
    assertEquals(None, id("chosenSonarConfigId" -> " "))
    assertEquals(None, id("chosenSonarConfigId" -> "abc"))
    assertEquals(None, id())
  }
}
