/*
 * Builds the per-run map of string parameters that the SonarQube analysis task reads, drawing on
 * the selected global server entry, the task configuration, the plugin license and any attached
 * Bitbucket Server repository. populateRuntimeTaskData runs a fixed sequence of setters, and each
 * one writes keys into the same HashMap. Several setters look up the server entity again through
 * getGlobalServerConfigForTask, which also marks a missing server in that map. Log output from the
 * whole sequence is captured and stored under a preparation-log key. The other three provider
 * callbacks do nothing or return an empty map.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.util

import scala.jdk.CollectionConverters._

import SonarTaskConfigConstants._
import BrokenQualityGateOption._
import ch.callavan.bamboo.sonar4bamboo.Utils.getValueIfConfigured
import ch.callavan.bamboo.sonar4bamboo.bitbucket.PullRequestService
import ch.callavan.bamboo.sonar4bamboo.config.{SonarServerConfigDao, SonarServerEntity}
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarClient
import ch.callavan.bamboo.sonar4bamboo.InvalidLicenseInfo
import ch.callavan.bamboo.sonar4bamboo.LicenseChecker
import ch.callavan.bamboo.sonar4bamboo.LicenseWarning
import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.Utils
import ch.callavan.bamboo.sonar4bamboo.sonar.IncrementalAnalysis
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import com.atlassian.bamboo.security.EncryptionException
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.serialization.WhitelistedSerializable
import com.atlassian.bamboo.task.RuntimeTaskDataProvider
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.bamboo.variable.CustomVariableContext
import com.atlassian.upm.api.license.PluginLicenseManager
import org.apache.maven.artifact.versioning.DefaultArtifactVersion

/**
 * Populates the runtime context with some useful parameters (server, incremental, ...)
 */
class SonarRuntimeDataProvider(sonarServerConfigDao: SonarServerConfigDao,
                               sonarClient: SonarClient,
                               pluginLicenseManager: PluginLicenseManager,
                               incrementalAnalysis: IncrementalAnalysis,
                               pullRequestService: PullRequestService,
                               customVariableContext: CustomVariableContext,
                               encryptionService: EncryptionService)
  extends RuntimeTaskDataProvider with Logging {

  /**
   * The Bitbucket repository configuration is looked up once and passed to both the
   * incremental-mode step and the branch-target step. The setters write disjoint keys except
   * SonarServerNotFound, which any lookup may set. The block's own result is discarded by the
   * tuple pattern, and only the stashed log lines are kept.
   */
  override def populateRuntimeTaskData(taskDefinition: TaskDefinition, context: CommonContext): util.Map[String,String] = {
    val runtimeTaskData = new util.HashMap[String,String]()
    val (_, logLines) = Logging.withStashedLogging(taskDefinition) {
      val repoConfig = getBBsRepoConfig(context)

      setSonarServerParameters(runtimeTaskData, taskDefinition)

      setPossibleLicenseError(runtimeTaskData)

      setBranchParamName(runtimeTaskData, taskDefinition)

      setIncrementalModeParams(runtimeTaskData, context, taskDefinition, repoConfig)

      setBranchTargetName(runtimeTaskData, context, taskDefinition, repoConfig)

      setQualityGateBuildBreaker(runtimeTaskData, taskDefinition)

      setSonarServerVersion(runtimeTaskData, taskDefinition)
    }

    // Stored after the block, so the text holds whatever the setters logged.
    runtimeTaskData.put(SonarConstants.PreparationLog, logLines)
    runtimeTaskData
  }

  /**
   * Legacy branching selects the SonarBranch property name, otherwise SonarBranchName. The name is
   * stored so the task knows which parameter to pass the branch under.
   */
  private def setBranchParamName(runtimeTaskData: util.HashMap[String, String], taskDefinition: TaskDefinition): Unit = {
    val useLegacyBranching = isLegacyBranchingEnabled(taskDefinition, runtimeTaskData)
    val nameOfChosenBranchParam: String = if (useLegacyBranching) SonarConstants.SonarBranch else SonarConstants.SonarBranchName
    runtimeTaskData.put(SonarTaskConfigConstants.ChosenSonarBranchField, nameOfChosenBranchParam)
  }

  /**
   * A server entity whose override flag is explicitly false decides alone, and a null
   * useLegacyBranching counts as true. Otherwise the task field decides when present. When the
   * field is absent, the server flag decides, with null again meaning true, and with no server at
   * all the result is true. Example: a task field absent and server useLegacyBranching null gives
   * true.
   */
  private def isLegacyBranchingEnabled(taskDefinition: TaskDefinition, runtimeTaskData: util.HashMap[String, String]): Boolean = {
    val serverConfig = getGlobalServerConfigForTask(runtimeTaskData, taskDefinition)
    serverConfig match {
      // A null override flag maps to true, so the guard fails and the task settings are consulted.
      case Some(sc) if !Option(sc.getOverrideLegacyBranching).map(_.booleanValue()).getOrElse(true) =>
        // server setting overrides task settings: is legacy branching enabled on server?
        Option(sc.getUseLegacyBranching).map(_.booleanValue()).getOrElse(true)

      case _ =>
        // server setting is defined per task: first look in task settings if legacy branching is enabled...
        val legacyBranchInTaskSettings = Option(taskDefinition.getConfiguration
          .get(SonarTaskConfigConstants.LegacySonarBranchField))
        debug(s"Legacy branch value in task settings: '$legacyBranchInTaskSettings'")
        val isLegacyBranch = legacyBranchInTaskSettings match {
          // A blank value means false. Other text is parsed by Scala's toBoolean, which accepts
          // only true or false in any letter case and throws IllegalArgumentException for anything
          // else.
          case Some(legacyBranch) => legacyBranch.trim.nonEmpty && legacyBranch.toBoolean
          case None =>
            // legacy branch is not defined in task: look if the server is using legacy branching
            debug("No legacy branch value in task settings found, will consider server settings")
            serverConfig match {
              case Some(server) =>
                val serverUsingLegacyBranch = Option(server.getUseLegacyBranching).map(_.booleanValue()).getOrElse(true)
                debug(s"Is server using legacy branching? $serverUsingLegacyBranch")
                serverUsingLegacyBranch
              case None =>
                true // server not found so no config; fallback to legacy branch
            }
        }
        debug(s"is legacy branch enabled? $isLegacyBranch")
        isLegacyBranch
    }
  }

  /**
   * Uses the same precedence pattern as legacy branching, but with the quality-gate override flag.
   * The chosen option's id is stored under SonarQualityGateOption.
   */
  private def setQualityGateBuildBreaker(runtimeTaskData: util.HashMap[String, String], taskDefinition: TaskDefinition): Unit = {
    val serverConfig = getGlobalServerConfigForTask(runtimeTaskData, taskDefinition)

    val qgBuildBreaker = serverConfig match {
      case Some(sc) if !Option(sc.getOverrideQgBuildBreaker).map(_.booleanValue).getOrElse(true) =>
        // server setting overrides task settings: is qg build breaker enabled on server?
        serverQualityGateSetting(sc)

      case _ =>
        // server setting is defined per task
        val taskConfig = taskDefinition.getConfiguration

        // The new option field wins over the old boolean flag when both exist. The old flag maps
        // "true" to BreakBuildOnBrokenQualityGates, and an empty or false value maps to
        // DefaultServerQualityGate. Example: the option field is absent and the old flag is
        // "true", so BreakBuildOnBrokenQualityGates is chosen.
        val qualityGateTaskSettings: Option[BrokenQualityGateOption] = {
          val qualityGateOptionField: Option[BrokenQualityGateOption] = Option(taskConfig.get(BrokenQualityGateOptionField))
            .map(id => BrokenQualityGateOption.fromString(id))

          // also check the old quality gate flag field
          val oldQualityGateFlag: Option[BrokenQualityGateOption] = Option(taskConfig.get(OldFailBuildForBrokenQualityGatesField))
            .map(failBuildFlag => if (failBuildFlag.nonEmpty && failBuildFlag.toBoolean) BreakBuildOnBrokenQualityGates else DefaultServerQualityGate)

          val orMaybeOld = qualityGateOptionField.orElse(oldQualityGateFlag)
          debug(s"Quality gate status value in task settings: '$orMaybeOld'. From $BrokenQualityGateOptionField={$qualityGateOptionField} $OldFailBuildForBrokenQualityGatesField=$oldQualityGateFlag")
          orMaybeOld
        }

        val qualityGateOption = qualityGateTaskSettings match {
          // DefaultServerQualityGate from the task means "defer to the server", so only other
          // options end the decision here.
          case Some(option) if option != DefaultServerQualityGate =>
            option
          case _ =>
            // quality gate is not defined in task: look if the server is using quality gate
            debug("no sonarqube quality settings found, will consider server settings")
            serverConfig match {
              case Some(server) =>
                val failBuild = serverQualityGateSetting(server)
                debug(s"fail build for qg status? $failBuild")
                failBuild
              case None =>
                // Without a server entity, broken quality gates are ignored.
                IgnoreQualityGates
            }
        }

        debug(s"is legacy branch enabled? $qualityGateOption")
        qualityGateOption

    }

    // Every branch above yields either the server result (Break or Ignore), a task option other
    // than DefaultServerQualityGate, or IgnoreQualityGates, so this holds by construction.
    assert(qgBuildBreaker != DefaultServerQualityGate, "Expect to have chosen a quality gate option.")

    runtimeTaskData.put(SonarConstants.SonarQualityGateOption, qgBuildBreaker.id)
  }

  /**
   * A null enable flag is treated as disabled.
   */
  private def serverQualityGateSetting(sc: SonarServerEntity): BrokenQualityGateOption =
    Option(sc.getEnableQgBuildBreaker)
      .map(enabled => if (enabled) BreakBuildOnBrokenQualityGates else IgnoreQualityGates)
      .getOrElse(IgnoreQualityGates)

  /**
   * Asks the server at its host URL for its version. On failure it only logs an error, so the
   * SonarServerVersion key is simply absent.
   */
  private def setSonarServerVersion(runtimeTaskData: util.HashMap[String, String], taskDefinition: TaskDefinition) = {
    getGlobalServerConfigForTask(runtimeTaskData, taskDefinition) match {
      case Some(sc) =>
        sonarClient.getSonarVersion(sc.getServerHostUrl) match {
          case Left(err) =>
            error(s"Was not able to detect SonarQube server version: ${err.reason}")
          case Right(sonarVersion) =>
            runtimeTaskData.put(SonarConstants.SonarServerVersion, sonarVersion.toString)
        }
      case None =>
        debug("No SonarQube server for this task is configured. Will only use task settings...")
    }
  }

  /**
   * Nullable server fields are copied only when set, while the webhook flag is always written, as
   * "false" when null. Authentication is handled last because it needs the entity.
   */
  private def setSonarServerParameters(runtimeTaskData: util.HashMap[String, String], taskDefinition: TaskDefinition) = {
    getGlobalServerConfigForTask(runtimeTaskData, taskDefinition) match {
      case Some(sc) =>
        debug("Going to use global SonarQube server settings for the analysis...")
        Option(sc.getServerHostUrl)
          .foreach(hostUrl => runtimeTaskData.put(SonarConstants.SonarHostUrl, hostUrl))

        Option(sc.getDisplayServerHostUrl)
          .foreach(displayUrl => runtimeTaskData.put(SonarConstants.DisplaySonarHostUrl, displayUrl))

        Option(sc.getOrganizationKey)
          .foreach(organizationKey => runtimeTaskData.put(SonarConstants.SonarOrganizationKey, organizationKey))

        runtimeTaskData.put(SonarConstants.SonarUseWebhooksForQgStatus, Option(sc.getUseQgStatusWebHook).getOrElse(false).toString)

        setAuthenticationIfNecessary(taskDefinition, runtimeTaskData, sc)

      case None =>
        debug("no SonarQube server for this task is configured. Will only use task settings...")
    }
  }

  /**
   * Only an invalid license leaves a trace in the map, as its reason under SonarLicenseError. A
   * warning is logged and nothing else happens.
   */
  private def setPossibleLicenseError(runtimeTaskData: util.HashMap[String, String]) = {
    val licenseChecker = new LicenseChecker(pluginLicenseManager)
    licenseChecker.validateLicense() match {
      case Some(licenseIssue) =>
        licenseIssue match {
          case InvalidLicenseInfo(reason) =>
            error(s"License problem detected, will fail build: $reason")
            runtimeTaskData.put(SonarConstants.SonarLicenseError, reason)
          case LicenseWarning(warning) =>
            warn(s"License warning detected: $warning")
        }
      case None =>
        debug("No license error detected")
    }
  }

  /**
   * Incremental mode needs a Bitbucket Server repository. When the mode is enabled and no such
   * repository is attached, IllegalStateException is thrown instead of silently skipping. The mode
   * is otherwise delegated with the shared map, so applyIncrementalMode can add keys to it.
   */
  private def setIncrementalModeParams(runtimeTaskData: util.HashMap[String, String],
                                       context: CommonContext,
                                       taskDefinition: TaskDefinition,
                                       repoConfigOpt: Option[Map[String, String]]): Unit = {
    if (isIncrementalModeEnabled(taskDefinition)) {
      val repoConfig: Map[String, String] = repoConfigOpt.getOrElse {
        throw new IllegalStateException("No Bitbucket repository configuration found")
      }

      val sonarServerConfig = getGlobalServerConfigForTask(runtimeTaskData, taskDefinition)
      incrementalAnalysis.applyIncrementalMode(runtimeTaskData, context, taskDefinition, sonarServerConfig, repoConfig)
    } else {
      debug("Incremental mode is not enabled")
    }
  }

  private def setBranchTargetName(runtimeTaskData: util.HashMap[String, String],
                                  context: CommonContext,
                                  taskDefinition: TaskDefinition,
                                  repoConfigOpt: Option[Map[String, String]]) = {
    // Case order matters: the guarded Some handles non-main branches, None means no branch is
    // known, and the final Some(_) is reached only for the main branch.
    if (shouldApplyBranchTargetName(taskDefinition, runtimeTaskData)) {
      Utils.getCurrentGitBranch(customVariableContext) match {
        case Some(stashBranch) if stashBranch != getSonarMainBranchName(taskDefinition) =>
          repoConfigOpt match {
            case None => debug("Repository is not a Bitbucket repository, no target branch information available")
            case Some(repo) => configureTargetBranchNameFromPullRequest(context, taskDefinition, runtimeTaskData, stashBranch, repo)
          }

        case None =>
          warn("Unable to set sonar.branch.target: ensure a repository is attached to the plan")
        case Some(_) =>
          debug("Will not set branch target name because current branch is master")
      }
    } else {
      debug("Branch target name will not be set because legacy branching enabled or no Bamboo user configured")
    }
  }

  /**
   * Applies only when legacy branching is off and the server reports a version below 8.1.0.
   * Example: 7.9.1 compares below 8.1.0, so it applies. 8.2 does not.
   */
  private def shouldApplyBranchTargetName(taskDefinition: TaskDefinition, runtimeTaskData: util.HashMap[String, String]): Boolean = {
    def isBelowSonar81(taskDefinition: TaskDefinition): Boolean = {
      // A version lookup error aborts with IllegalStateException, while an undeterminable version
      // counts as recent, so no target name is set.
      val isBelow81 = findSonarQubeVersion(taskDefinition.getConfiguration) match {
        case Some(version) =>
          version match {
            case Left(err) => throw new IllegalStateException(s"Error while getting SonarQube version: ${err.reason}")
            case Right(v) => v.compareTo(new DefaultArtifactVersion("8.1.0")) < 0
          }
        case None => false // if no version could be successfully found, we assume a recent version of SQ
      }
      isBelow81
    }

    // Evaluated left to right, so when legacy branching is on, the server is never asked for its
    // version.
    !isLegacyBranchingEnabled(taskDefinition, runtimeTaskData) && isBelowSonar81(taskDefinition)
  }

  /**
   * Returns the location configuration of the first VCS repository whose plugin key has the
   * Bitbucket Server plugin prefix, as an immutable Scala map, or None. Each repository checked
   * until a match is logged at debug level.
   */
  private def getBBsRepoConfig(context: CommonContext) = {
    val bbsRepo = context.getVcsRepositories.asScala
      .find { rd =>
        debug(s"Found repository definition ${rd.getPluginKey}")
        rd.getPluginKey.startsWith("com.atlassian.bamboo.plugins.stash.atlassian-bamboo-plugin-stash")
      }
    bbsRepo.map(_.getVcsLocation.getConfiguration.asScala.toMap)
  }

  /**
   * A missing or blank main-branch setting falls back to "master".
   */
  private def getSonarMainBranchName(taskDefinition: TaskDefinition): String = {
    Option(taskDefinition.getConfiguration.get(SonarTaskConfigConstants.SonarMainBranchField)) match {
      case Some(mainBranch) if mainBranch.trim.nonEmpty => mainBranch
      case _ => "master"
    }
  }

  /**
   * A missing or empty field means disabled. Other text goes through toBoolean and throws unless
   * it is true or false.
   */
  private def isIncrementalModeEnabled(taskDefinition: TaskDefinition): Boolean =
    Option(taskDefinition.getConfiguration.get(IncrementalModeField)) match {
      case Some(incrementalModeEnabled) if incrementalModeEnabled.nonEmpty => incrementalModeEnabled.toBoolean
      case _ => false
    }

  /**
   * Stores the target branch of the pull request found for the current branch. Without a pull
   * request, the absence is only logged at info level.
   */
  private def configureTargetBranchNameFromPullRequest(context: CommonContext,
                                                       taskDefinition: TaskDefinition,
                                                       runtimeTaskData: util.HashMap[String, String],
                                                       stashBranch: String,
                                                       repoConfig: Map[String, String]) = {
    val serverConfig = getGlobalServerConfigForTask(runtimeTaskData, taskDefinition)
    pullRequestService.getPullRequest(context, taskDefinition, stashBranch, serverConfig, repoConfig) match {
      case Some(pr) =>
        debug(s"Found pull request '${pr.id}' to apply branch target name")
        runtimeTaskData.put(SonarConstants.SonarBranchTargetName, pr.targetBranch)

      case None =>
        info(s"No pull requests found to apply incremental mode. Have you enabled the option WHEN PULL REQUEST IS CREATED in the branches options of your plan?")
    }
  }

  /**
   * A plain substring search for either the Java-style "-D<name>=" or the "/d:<name>=" form
   * anywhere in the additional properties. Example: with paramName x, the text "-Dx=1 -Dy=2"
   * matches.
   */
  private def isAlreadyPartOfAdditionalParams(taskDefinition: TaskDefinition, paramName: String): Boolean = {
    val additionalProps = Option(taskDefinition.getConfiguration.get(AdditionalPropertiesField)).getOrElse("")
    additionalProps.contains(s"-D$paramName=") || additionalProps.contains(s"/d:$paramName=")
  }

  /**
   * If either login or password already appears in the additional properties, nothing is set. The
   * precedence is: a task override with a variable name, then a server username with a password
   * variable or stored password, then a server token variable, then a stored token. Variables are
   * stored as Bamboo references rather than values.
   */
  private def setAuthenticationIfNecessary(taskDefinition: TaskDefinition, runtimeTaskData: util.Map[String, String], entity: SonarServerEntity) = {
    val config = taskDefinition.getConfiguration
    // we only have to set the auth details ourselves if they are not already part of the additional props
    val loginInformationNotInAdditionalParams =
      !isAlreadyPartOfAdditionalParams(taskDefinition, SonarConstants.SonarLogin) &&
        !isAlreadyPartOfAdditionalParams(taskDefinition, SonarConstants.SonarPassword)

    val overrideSonarLogin = getValueIfConfigured(Option(config.get(SonarTaskConfigConstants.OverrideSonarLoginField)))
    val sonarLoginVariable = getValueIfConfigured(Option(config.get(SonarTaskConfigConstants.OverrideSonarLoginVariableField)))

    if (loginInformationNotInAdditionalParams) {
      // The override flag must parse as true and a variable name must be configured. Otherwise the
      // server credentials are used.
      if (overrideSonarLogin.nonEmpty && overrideSonarLogin.get.toBoolean && sonarLoginVariable.nonEmpty) {
        // override configured in task -> use that
        sonarLoginVariable.map { v =>
          runtimeTaskData.put(SonarConstants.SonarLogin, makeBambooVariable(v))
        }
      } else {
        Option(entity.getServerUsername) match {
          case Some(userName) if userName.trim.nonEmpty =>
            runtimeTaskData.put(SonarConstants.SonarLogin, userName)
            Option(entity.getServerPwBambooVar) match {
              case Some(pwBambooVar) if pwBambooVar.trim.nonEmpty =>
                runtimeTaskData.put(SonarConstants.SonarPassword, makeBambooVariable(pwBambooVar))
              case _ =>
                // Used only when no non-blank password variable is configured. A null stored
                // password results in no password key.
                decrypt(entity.getServerPassword).foreach { userPw =>
                  runtimeTaskData.put(SonarConstants.SonarPassword, userPw)
                }
            }
          case _ =>
            if (Option(entity.getServerTokenBambooVar).getOrElse("").trim.nonEmpty) {
              runtimeTaskData.put(SonarConstants.SonarLogin, makeBambooVariable(entity.getServerTokenBambooVar))
            } else if (Option(entity.getServerUsertoken).getOrElse("").trim.nonEmpty) {
              decrypt(entity.getServerUsertoken).foreach { userToken =>
                runtimeTaskData.put(SonarConstants.SonarLogin, userToken)
              }
            } else {
              debug("No authentication enabled")
            }
        }
      }
    }
  }

  /**
   * Returns None when the task does not use a global server. When it does but the id no longer
   * resolves, it logs an error and sets SonarServerNotFound to "true". Each caller repeats the
   * lookup, so that error can be logged several times per run.
   */
  private def getGlobalServerConfigForTask(runtimeTaskData: util.Map[String, String],
                                           taskDefinition: TaskDefinition): Option[SonarServerEntity] =
    if (SonarTaskConfigHelper.useGlobalSonarServerConfig(taskDefinition.getConfiguration)) {
      SonarTaskConfigHelper.sonarServerConfig(taskDefinition.getConfiguration)(sonarServerConfigDao) match {
        case sc@Some(_) => sc
        case None =>
          error(s"Configured SonarQube server (id=${SonarTaskConfigHelper.sonarServerConfigId(taskDefinition.getConfiguration)}) not found anymore!")
          runtimeTaskData.put(SonarTaskConfigConstants.SonarServerNotFound, "true")
          None // explicit for clarity
      }
    } else
      None // explicit for clarity

  /**
   * Yields None when the chosen config id is missing or empty, the DAO finds no server, or the
   * server has no host URL. Otherwise it yields the client's Either result. A non-numeric id makes
   * toInt throw NumberFormatException.
   */
  private def findSonarQubeVersion(config: util.Map[String, String]) = for {
    sonarServerId <- Option(config.get(SonarTaskConfigConstants.ChosenSonarConfigIdField)) if sonarServerId.nonEmpty
    sonarServer <- sonarServerConfigDao.findById(sonarServerId.toInt)
    sonarServerUrl <- Option(sonarServer.getServerHostUrl)
  } yield sonarClient.getSonarVersion(sonarServerUrl)

  /**
   * The doubled dollar escapes the interpolator. Example: "pw" becomes "${bamboo.pw}", Bamboo's
   * variable reference syntax.
   */
  private def makeBambooVariable(bambooVar: String): String = s"$${bamboo.$bambooVar}"

  /**
   * Null input gives None. Any value the encryption service rejects with EncryptionException is
   * returned unchanged, as if it were plaintext.
   */
  private def decrypt(password: String): Option[String] = Option(password)
    .map(encrypted => try {
      encryptionService.decrypt(encrypted)
    } catch {
      case _: EncryptionException =>
        // we assume this password was not yet encrypted
        encrypted
    })

  /**
   * All parameters are produced in populateRuntimeTaskData, so there is nothing to process
   * afterwards.
   */
  override def processRuntimeTaskData(taskDefinition: TaskDefinition, context: CommonContext): Unit = ()

  override def processRuntimeTaskData(runtimeTaskDefinition: RuntimeTaskDefinition, commonContext: CommonContext): Unit = ()

  /**
   * No serializable runtime data is provided, only an empty Java map.
   */
  override def createRuntimeTaskData(runtimeTaskDefinition: RuntimeTaskDefinition, commonContext: CommonContext): util.Map[String, WhitelistedSerializable] =
    Map[String, WhitelistedSerializable]().asJava
}
