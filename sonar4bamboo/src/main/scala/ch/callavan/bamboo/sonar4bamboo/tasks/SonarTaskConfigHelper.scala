/*
 * Works out from task settings whether the global SonarQube server configuration applies, whether
 * pull-request analysis is on, and which stored server entry was chosen. The public overloads turn
 * their map type into a key getter for one shared private decision routine. The server lookup
 * parses the chosen id and passes it to the DAO.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.config.{ SonarServerConfigDao, SonarServerEntity }
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.configuration.ConfigurationMap

/**
  * Helps to extract specific settings from a [[ConfigurationMap]], an [[ActionParametersMap]]
  * or a [[java.util.Map]] holding the task configuration.
  */
object SonarTaskConfigHelper {

  def useGlobalSonarServerConfig[T](taskConfig: java.util.Map[String, T]): Boolean = {
    useGlobalSonarServerConfig((key: String) ⇒ taskConfig.get(key))
  }

  def useGlobalSonarServerConfig[T](taskConfig: ActionParametersMap): Boolean = {
    useGlobalSonarServerConfig((key: String) ⇒ taskConfig.getString(key))
  }

  /**
   * An explicit selection value wins. Otherwise the older use-global flag decides, and a missing
   * flag gives false.
   */
  private def useGlobalSonarServerConfig[T](getter: String => T): Boolean = {
    val selection = Option(getter(SonarTaskConfigConstants.SonarServerSelectionField))
    // an explicit server selection takes precedence
    if (selection.contains(SonarConstants.FromBuildContext)) {
      false
    } else if (selection.contains(SonarConstants.FromGlobalServerConfig)) {
      true
    } else {
      // fallback to the use-global flag
      Option(getter(SonarTaskConfigConstants.UseGlobalSonarServerConfigField)) match {
        case Some(useGlobalValue) ⇒
          // Boolean.valueOf ignores case, so "TRUE" yields true and any other text yields false.
          java.lang.Boolean.valueOf(useGlobalValue.toString)
        case None ⇒
          false
      }
    }
  }

  def useSonarQubePullRequestAnalysis(taskConfig: ConfigurationMap): Boolean = {
    // Any edition other than COMMUNITY_EDITION counts as commercial, including a missing value,
    // since null falls through to the wildcard.
    val isCommercialEdition = taskConfig.get(SonarTaskConfigConstants.SonarEditionSelectionField) match {
      case "COMMUNITY_EDITION" ⇒ false
      case _ ⇒ true
    }
    isCommercialEdition && taskConfig.getAsBoolean(SonarTaskConfigConstants.SonarPullRequestAnalysisField)
  }

  def sonarServerConfig[T](taskConfig: java.util.Map[String, T])(
      dao: SonarServerConfigDao): Option[SonarServerEntity] = {
    // The DAO is only queried when a valid id was parsed.
    sonarServerConfigId(taskConfig).flatMap(serverId ⇒ dao.findById(serverId))
  }

  def sonarServerConfigId[T](taskConfig: java.util.Map[String, T]): Option[Int] = {
    // A blank or non-numeric id gives None. For example, " 12 " becomes Some(12) and "abc" gives
    // None.
    Option(taskConfig.get(SonarTaskConfigConstants.ChosenSonarConfigIdField))
      .map(_.toString.trim)
      .filter(_.nonEmpty)
      .flatMap(_.toIntOption)
  }
}
