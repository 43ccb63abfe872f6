/*
 * Sets up a Bamboo task that runs a SonarQube analysis. It copies form parameters into the saved
 * task configuration and checks them. It fills the create and edit pages with defaults and option
 * lists, and works out which agent capability the task needs. Bamboo renders the form through
 * populateContextForCreate or populateContextForEdit, checks a submission with validate, stores it
 * with generateTaskConfigMap, and asks calculateRequirements when it matches agents. The injected
 * bean properties are shared by all of these, so they must be set before any call. In incremental
 * mode, validation finds a Bamboo user and tests the Bitbucket connection as that user.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.util.concurrent.Callable
import java.util.regex.PatternSyntaxException
import java.util.{Map => JMap, Set => JSet}
import java.util
import java.util.regex.Pattern

import ch.callavan.bamboo.sonar4bamboo.bitbucket.BitbucketClient
import ch.callavan.bamboo.sonar4bamboo.{Logging, SonarQubeEdition}
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.build.DefaultJob
import com.atlassian.bamboo.utils.error.ErrorCollection
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.task.{TaskConfigurator, TaskConfiguratorHelper, TaskDefinition, TaskRequirementSupport}
import com.atlassian.bamboo.user.BambooAuthenticationContext
import com.atlassian.bamboo.util.PasswordMaskingUtils
import com.atlassian.bamboo.v2.build.agent.capability.{Requirement, RequirementImpl}
import com.atlassian.bamboo.variable.{VariableDefinition, VariableDefinitionManager}
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.sal.api.UrlMode
import com.atlassian.struts.TextProvider
import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._
import collection.mutable
import collection.mutable.Buffer
import ch.callavan.bamboo.sonar4bamboo.sonar.{SonarConstants, SonarUtils}
import SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.config.{SonarServerConfigDao, SonarServerEntity}
import com.atlassian.applinks.api.{ApplicationLinkService, CredentialsRequiredException}
import com.atlassian.sal.api.net.ResponseStatusException
import com.google.common.collect.Maps

/**
 * The capability helper is used only by calculateRequirements, and subclasses can add further
 * requirements through addAdditionalRequirements.
 */
class SonarTaskConfigurator(sonarCapabilityHelper: SonarCapabilityHelper) extends TaskConfigurator
    with TaskRequirementSupport
    with Logging {

  /**
   * Each bean property is filled by setter injection after construction and stays null until then,
   * so every method that touches one relies on injection having run.
   */
  @BeanProperty var taskConfiguratorHelper: TaskConfiguratorHelper = _
  @BeanProperty var uiConfigBean: UIConfigSupport = _
  @BeanProperty var textProvider: TextProvider = _
  @BeanProperty var sonarServerConfigDao: SonarServerConfigDao = _
  @BeanProperty var applicationLinkService: ApplicationLinkService = _
  @BeanProperty var bambooAuthContext: BambooAuthenticationContext = _
  @BeanProperty var impersonationService: ImpersonationService = _
  @BeanProperty var applicationProperties: ApplicationProperties = _
  @BeanProperty var variableDefinitionManager: VariableDefinitionManager = _

  /**
   * These per-build Sonar properties are also checked on edit to decide whether the
   * override-build-config checkbox shows as ticked.
   */
  private val SonarFields = Set(
    SonarLanguageField, SonarJavaSourceField, SonarJavaTargetField,
    SonarProjectKeyField, SonarProjectNameField, SonarProjectVersionField,
    SonarSourcesField, SonarTestsField
  )

  /**
   * This is the full set of keys copied from the form into saved config and from saved config back
   * into the edit context, so a key left out here is neither stored nor restored.
   */
  private val Fields = Set(
    ExecutableField, UseGradleWrapper, GradleWrapperLocation, MsBuildDllField,
    BuildJdkField, EnvironmentVariablesField, WorkingSubDirectoryField,
    AdditionalPropertiesField, BrokenQualityGateOptionField, FailBuildForSonarErrorsField,
    AutoBranchField, SonarBranchField, SonarMainBranchField,
    SonarPullRequestAnalysisField,
    LegacySonarBranchField, ReplaceSpecialBranchCharsField, IllegalBranchCharsReplacementField,
    UseGlobalSonarServerConfigField, SonarServerSelectionField, SonarEditionSelectionField,
    IncrementalModeField, IncrementalModeGitBranchPatternField,
    IncrementalUserNameField, IncrementalFileForInclusionListField,
    IncrementalModeNotPossibleField, IncrementalNoPullRequestField,
    FailBuildForTaskErrorsField, ChosenSonarConfigIdField,
    OverrideSonarLoginField, OverrideSonarLoginVariableField, OverrideSonarBuildConfigField, EnableDebugBuildLog
  ) ++ SonarFields

  /**
   * The page context key under which uiConfigBean is exposed.
   */
  val UiConfigSupport = "uiConfigSupport"

  /**
   * Starts from an empty map, so only keys listed in Fields survive a save, and
   * previousTaskDefinition plays no part in the result.
   */
  override def generateTaskConfigMap(
    params: ActionParametersMap,
    previousTaskDefinition: TaskDefinition
  ): JMap[String, String] = {

    val config = Maps.newHashMap[String, String]()
    taskConfiguratorHelper.populateTaskConfigMapWithActionParameters(
      config,
      params,
      Fields.asJava
    )
    config
  }

  /**
   * A leading "1." is dropped before parsing: "1.8" becomes "8" and passes, "11" passes, and
   * "1.8.0" becomes "8.0", which throws NumberFormatException and gives false.
   */
  private def isValidJavaVersion(version: String): Boolean = {
    try {
      val cleanedVersion = if (version.startsWith("1.")) version.substring(2) else version
      Integer.parseInt(cleanedVersion)
      true
    } catch {
      case _: NumberFormatException => false
    }
  }

  private def isValidBranchCharsReplacement(branchCharReplacement: String): Boolean =
    SonarUtils.isLegalBranchNameReplacement(branchCharReplacement)

  /**
   * A missing parameter gives None, so the result is false unless the selection equals
   * FromGlobalServerConfig exactly.
   */
  private def useConfigFromServerConfig(params: ActionParametersMap): Boolean =
    Option(params.getString(SonarServerSelectionField)).contains(SonarConstants.FromGlobalServerConfig)

  /**
   * The selection must be one of the two constants. When the edition is missing, the error goes on
   * the edition field for build context, but on the chosen-config field with its own text for
   * global config. Choosing global config with no stored servers is also an error.
   */
  private def validateServerConfig(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    val useConfigFromBuild = Option(params.getString(SonarServerSelectionField)).contains(SonarConstants.FromBuildContext)

    if (!useConfigFromBuild && !useConfigFromServerConfig(params)) {
      addError(SonarServerSelectionField, errors)
    }

    if (Option(params.getString(SonarEditionSelectionField)).isEmpty) {
      if (useConfigFromBuild) addError(SonarEditionSelectionField, errors)
      if (useConfigFromServerConfig(params)) errors.addError(ChosenSonarConfigIdField, getText("sonar4bamboo.taskconfig.sonarEditionSelection.unknown"))
    }

    if (SonarTaskConfigHelper.useGlobalSonarServerConfig(params) && !anySonarServerConfigsExisting)
      addError(ChosenSonarConfigIdField, errors)
  }

  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    val javaSource = params.getString(SonarJavaSourceField)
    // Java source and target are optional and are checked only when nonblank, so an empty value
    // never reaches isValidJavaVersion.
    if (Option(javaSource).getOrElse("").nonEmpty &&
      !isValidJavaVersion(javaSource))
      addError(SonarJavaSourceField, errors)

    val javaTarget = params.getString(SonarJavaTargetField)
    if (Option(javaTarget).getOrElse("").nonEmpty &&
      !isValidJavaVersion(javaTarget))
      addError(SonarJavaTargetField, errors)

    // The replacement is checked only when replacing is switched on and the value is nonempty.
    val replacement = params.getString(IllegalBranchCharsReplacementField)
    if (params.getBoolean(ReplaceSpecialBranchCharsField) &&
      Option(replacement).getOrElse("").nonEmpty &&
      !isValidBranchCharsReplacement(replacement))
      addError(IllegalBranchCharsReplacementField, errors)

    validateServerConfig(params, errors)

    // A missing quality gate option counts as DefaultServerQualityGate. Incremental mode, or any
    // option that needs server config, requires the global server selection.
    val qualityGateOption = Option(params.getString(BrokenQualityGateOptionField))
      .map(BrokenQualityGateOption.fromString)
      .getOrElse(BrokenQualityGateOption.DefaultServerQualityGate)
    if ((params.getBoolean(IncrementalModeField) || qualityGateOption.needsServerConfig) &&
      !SonarTaskConfigHelper.useGlobalSonarServerConfig(params)) {
      errors.addError(SonarServerSelectionField, getText("sonar4bamboo.taskconfig.globalserverconfig.needded.error"))
    }

    // Incremental mode needs a nonempty branch pattern that compiles, plus a resolvable user. The
    // Bitbucket check runs only once a user is found.
    if (params.getBoolean(IncrementalModeField)) {
      Option(params.getString(IncrementalModeGitBranchPatternField)) match {
        case Some(branchPattern) if branchPattern.nonEmpty =>
          val regexError = checkValidRegex(branchPattern)
          if (regexError.isDefined)
            errors.addError(IncrementalModeGitBranchPatternField, textProvider.getText("sonar4bamboo.taskconfig.incrementalModeGitBranchPattern.regex.error"))
        case _ =>
          addError(IncrementalModeGitBranchPatternField, errors)
      }
      getBambooUserName(params) match {
        case Some(user) => checkBitbucketConnection(user, errors)
        case None => addError(IncrementalUserNameField, errors)
      }

    }

    // The summary message is added once, only when field errors exist. Messages from
    // checkBitbucketConnection are error messages rather than field errors, so on their own they
    // do not trigger it.
    if (errors.getFieldErrors.asScala.nonEmpty)
      errors.addErrorMessage(textProvider.getText("sonar4bamboo.taskconfig.errors"))
  }

  /**
   * A nonblank user name in the task wins and is returned untrimmed. Otherwise, when global config
   * is selected, the name comes from the chosen stored server. For example, a task value of "  "
   * falls through to the server's bamboo user name.
   */
  private def getBambooUserName(params: ActionParametersMap): Option[String] =
    Option(params.getString(IncrementalUserNameField)) match {
      case Some(taskUser) if taskUser.trim.nonEmpty => Option(taskUser)
      case _ if (SonarTaskConfigHelper.useGlobalSonarServerConfig(params)) =>
        params.get(ChosenSonarConfigIdField) match {
          // Matches only when the parameter holds exactly one value that is nonblank after
          // toString and trim.
          case Array(configId) if configId.toString.trim.nonEmpty =>
            sonarServerConfigDao.findById(configId.toString.toInt) match {
              case Some(config) if (Option(config.getBambooUserName).isDefined && config.getBambooUserName.trim.nonEmpty) =>
                Option(config.getBambooUserName)
              case _ =>
                None
            }
          case _ =>
            None
        }
      case _ =>
        None
    }

  /**
   * Returns the syntax error message, or None when the pattern compiles; validate only checks
   * whether a message is present.
   */
  private def checkValidRegex(branchPattern: String): Option[String] =
    try {
      Pattern.compile(branchPattern)
      None
    } catch {
      case e: PatternSyntaxException => Some(e.getMessage)
    }

  /**
   * The Callable returned by runAsUser is invoked straight away, so the check runs synchronously
   * as the given user and its messages land in the collection before validate continues. Every
   * exception is turned into a message and none is rethrown.
   */
  private def checkBitbucketConnection(bambooUserName: String, errors: ErrorCollection): Unit = {
    impersonationService.runAsUser(bambooUserName, new Callable[Unit] {
      override def call(): Unit = {
        val client = new BitbucketClient(applicationLinkService)
        try {
          client.checkBitbucketConnection()
        } catch {
          case credentialsRequired: CredentialsRequiredException =>
            // The authorisation URI is passed into the message so the user can grant access.
            val authUrl: String = credentialsRequired.getAuthorisationURI.toString
            errors.addErrorMessage(getText("sonar4bamboo.taskconfig.incrementalMode.error", authUrl))
          case statusException: ResponseStatusException =>
            error("Failed to get response from Bitbucket", statusException)
            val responseBodyAsString = statusException.getResponse.getResponseBodyAsString
            // The body must equal this text exactly; any other body is used as the message key.
            if (responseBodyAsString == ("oauth_problem=token_rejected")) {
              errors.addErrorMessage(getText("sonar4bamboo.taskconfig.reauthenticate.in.reposettings"))
            } else {
              errors.addErrorMessage(getText(statusException.getResponse.getResponseBodyAsString))
            }
          // Any other failure is logged and its exception message shown as is.
          case e: Exception =>
            error("Failed to get response from Bitbucket", e)
            errors.addErrorMessage(e.getMessage)
        }
      }
    }).call()
  }

  /**
   * Texts come from the current user's i18n bean with format arguments, unlike addError, which
   * uses textProvider.
   */
  private def getText(i18NKey: String, params: Object*): String =
    bambooAuthContext.getI18NBean.getText(i18NKey, Array[Object](params: _*))

  /**
   * The key is built from the field name, so field "x" reads "sonar4bamboo.taskconfig.x.error".
   */
  private def addError(fieldName: String, errors: ErrorCollection): Unit =
    errors.addError(fieldName, textProvider.getText(s"sonar4bamboo.taskconfig.$fieldName.error"))

  /**
   * Changes the entity's name in place to "Name (description)", using the description of its
   * SonarQube edition.
   */
  private def appendEditionDescriptionToServername(server: SonarServerEntity) = {
    server.setServerName(server.getServerName + s" (${SonarQubeEdition.getEditionDescription(server.getSonarEdition)})")
    server
  }

  /**
   * Server selection defaults to global config when any stored server exists, and to build context
   * otherwise. Most other fields get fixed defaults.
   */
  override def populateContextForCreate(context: JMap[String, AnyRef]): Unit = {
    addRadioButtonOptions(context)
    addSonarLoginOverrideOptions(context)
    context.put(OverrideSonarLoginField, Boolean.box(false))
    context.put(FailBuildForTaskErrorsField, Boolean.box(true))
    context.put(FailBuildForSonarErrorsField, Boolean.box(false))
    context.put(BrokenQualityGateOptionField, BrokenQualityGateOption.DefaultServerQualityGate.id)
    context.put(IncrementalModeField, Boolean.box(false))
    context.put(AutoBranchField, Boolean.box(true))
    context.put(IncrementalModeGitBranchPatternField, "")
    context.put(IncrementalFileForInclusionListField, Boolean.box(false))
    context.put(IncrementalUserNameField, "")
    context.put(SonarMainBranchField, "master")
    context.put(ReplaceSpecialBranchCharsField, Boolean.box(false))
    context.put(IllegalBranchCharsReplacementField, "-")
    context.put(SonarServerSelectionField, if (anySonarServerConfigsExisting) SonarConstants.FromGlobalServerConfig else SonarConstants.FromBuildContext)
    context.put(SonarEditionSelectionField, null)
    context.put(SonarPullRequestAnalysisField, Boolean.box(true))
    context.put(UiConfigSupport, uiConfigBean)
    context.put(SonarServerConfigs, sonarServerConfigDao.findAll().map(appendEditionDescriptionToServername).asJava)
    context.put(AvailableBrokenQualityGateOptions, BrokenQualityGateOption.all.asJava)
    context.put(LegacySonarBranchField, null)
    context.put(IncrementalModeNotPossibleField, IncrementalModeRunFullAnalysisField)
    addIncrementalAlternativeOptions(context)
    context.put(IncrementalNoPullRequestField, IncrementalModeFailBuildField)
    addIncrementalNoPullRequestOptions(context)
    context.put(OverrideSonarBuildConfigField, Boolean.box(false))
    context.put(EnableDebugBuildLog, Boolean.box(false))
    // Override permissions follow the first stored server, and both are allowed when none exist.
    sonarServerConfigDao.findAll().headOption match {
      case Some(server) => allowTaskSettingOverrides(context, server.getOverrideQgBuildBreaker, server.getOverrideLegacyBranching)
      case None => allowTaskSettingOverrides(context, true, true)
    }
  }

  /**
   * Both option maps are built on every call, so their labels follow the current user's language.
   */
  private def addIncrementalAlternativeOptions(context: JMap[String, AnyRef]): Unit = {
    context.put(IncrementalModeOptions, Map(
      IncrementalModeRunFullAnalysisField -> getText("sonar4bamboo.taskconfig.incrementalModeRunFullAnalysis"),
      IncrementalModeSkipTaskField -> getText("sonar4bamboo.taskconfig.incrementalModeSkipTask")
    ).asJava)
  }

  private def addIncrementalNoPullRequestOptions(context: JMap[String, AnyRef]): Unit = {
    context.put(IncrementalNoPullRequestOptions, Map(
      IncrementalModeFailBuildField -> getText("sonar4bamboo.taskconfig.incrementalModeFailBuild"),
      IncrementalModeRunFullAnalysisField -> getText("sonar4bamboo.taskconfig.incrementalModeRunFullAnalysis"),
      IncrementalModeSkipTaskField -> getText("sonar4bamboo.taskconfig.incrementalModeSkipTask")
    ).asJava)
  }

  /**
   * Gives an empty buffer when no method of that name is found. Otherwise the result is cast to a
   * list of variable definitions.
   */
  private def getProjectVariables(projectId: Long): Buffer[VariableDefinition] = {
    // The method is looked up by name via reflection and invoked with the project id
    variableDefinitionManager.getClass.getDeclaredMethods.find(_.getName == "getProjectVariables") match {
      case Some(method) =>
        method.invoke(variableDefinitionManager, projectId.asInstanceOf[Object])
          .asInstanceOf[util.List[VariableDefinition]]
          .asScala
      case None => Buffer.empty
    }
  }

  /**
   * Collects global variables, plus the parent plan's and the project's variables when a "plan"
   * entry is present. Only those that PasswordMaskingUtils would mask are offered as login
   * override choices.
   */
  private def addSonarLoginOverrideOptions(context: JMap[String, AnyRef]): Unit = {
    val globalVariables = variableDefinitionManager.getGlobalVariables.asScala
    val optPlan: Option[DefaultJob] = Option(context.get("plan")).map(_.asInstanceOf[DefaultJob])
    val planProjectVariables = optPlan match {
      case Some(plan) =>
        val planVariables: Buffer[VariableDefinition] = plan.getParent.getVariables.asScala
        val projectVariables: Buffer[VariableDefinition] = getProjectVariables(plan.getProject.getId)
        planVariables ++ projectVariables
      case None => Buffer.empty[VariableDefinition]
    }

    val allVariables = globalVariables ++ planProjectVariables
    val passWordVariables = allVariables.filter(PasswordMaskingUtils.shouldBeMasked)

    context.put(OverrideSonarLoginVariableOptions, passWordVariables.asJava)
  }

  /**
   * Supplies the choices for the server selection and edition radio buttons.
   */
  private def addRadioButtonOptions(context: JMap[String, AnyRef]): Unit = {
    context.put(SonarServerSelectionOptionsField, sonarServerSelectionOptions)
    context.put(SonarEditionSelectionOptionsField, SonarQubeEdition.editionDescriptionsWithoutBranchPluginOption.asJava)
  }

  /**
   * Built for each page, so the texts follow the viewer's i18n bean and the link the current base URL.
   */
  private def sonarServerSelectionOptions: JMap[String, String] = Map(
    SonarConstants.FromGlobalServerConfig -> getText("sonar4bamboo.taskconfig.sonarServerSelection.options.fromServerConfig", s"${applicationProperties.getBaseUrl(UrlMode.AUTO)}/admin/sonar4bamboo/viewSonarServerConfigs.action"),
    SonarConstants.FromBuildContext -> getText("sonar4bamboo.taskconfig.sonarServerSelection.options.fromBuild")
  ).asJava

  /**
   * Asks the DAO on every call, so the answer reflects the servers stored at that moment.
   */
  private def anySonarServerConfigsExisting: Boolean = sonarServerConfigDao.findAll().nonEmpty

  /**
   * Restores saved fields first, then fills gaps for configs saved before newer fields existed,
   * keeping any saved value.
   */
  override def populateContextForEdit(context: JMap[String, AnyRef], taskDefinition: TaskDefinition): Unit = {
    taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition, Fields.asJava)
    addRadioButtonOptions(context)
    addSonarLoginOverrideOptions(context)
    if (Option(context.get(OverrideSonarLoginField)).isEmpty) {
      context.put(OverrideSonarLoginField, Boolean.box(false))
    }
    context.put(SonarServerConfigs, sonarServerConfigDao.findAll().map(appendEditionDescriptionToServername).asJava)
    context.put(AvailableBrokenQualityGateOptions, BrokenQualityGateOption.all.asJava)
    // Migration: an old boolean config set to "true" maps to BreakBuildOnBrokenQualityGates. Any
    // other value leaves the option unset.
    if (context.get(BrokenQualityGateOptionField) == null) {
      taskDefinition.getConfiguration.get(OldFailBuildForBrokenQualityGatesField) match {
        case "true" => context.put(BrokenQualityGateOptionField, BrokenQualityGateOption.BreakBuildOnBrokenQualityGates.id)
        case _ =>
      }
    }

    // When the saved config id resolves to no server, the first stored server is chosen and its id
    // is written into the context so the form shows it as selected.
    if (SonarTaskConfigHelper.useGlobalSonarServerConfig(context) && anySonarServerConfigsExisting) {
      val server = SonarTaskConfigHelper.sonarServerConfig(context)(sonarServerConfigDao).orElse {
        val selectFirstAsDefault = sonarServerConfigDao.findAll().headOption
        selectFirstAsDefault.foreach(s => context.put(ChosenSonarConfigIdField, s.getID.toString))
        selectFirstAsDefault
      }
      server.foreach(s => allowTaskSettingOverrides(context, s.getOverrideQgBuildBreaker, s.getOverrideLegacyBranching))
      // The legacy branching flag is taken from the server only when the task has none of its own.
      if (Option(context.get(LegacySonarBranchField)).isEmpty && server.isDefined) {
        context.put(LegacySonarBranchField, server.get.getUseLegacyBranching)
      }
    } else {
      allowTaskSettingOverrides(context, true, true)
    }
    if (Option(context.get(IncrementalModeNotPossibleField)).isEmpty) {
      context.put(IncrementalModeNotPossibleField, IncrementalModeRunFullAnalysisField)
    }
    if (Option(context.get(FailBuildForTaskErrorsField)).isEmpty) {
      context.put(FailBuildForTaskErrorsField, Boolean.box(true))
    }
    if (Option(context.get(SonarMainBranchField)).isEmpty) {
      context.put(SonarMainBranchField, "master")
    }
    // Worked out afresh on each edit: ticked when any SonarFields value is nonblank after
    // trimming, whatever was stored before.
    context.put(OverrideSonarBuildConfigField, Boolean.box(isAnySonarBuildConfigFieldOverridden(context)))
    context.put(UiConfigSupport, uiConfigBean)
    addIncrementalAlternativeOptions(context)
    addIncrementalNoPullRequestOptions(context)
    if (Option(context.get(IncrementalNoPullRequestField)).isEmpty) {
      context.put(IncrementalNoPullRequestField, IncrementalModeFailBuildField)
    }
  }

  /**
   * Puts both permission flags into the context and returns whatever put returns for the second
   * one.
   */
  private def allowTaskSettingOverrides(context: JMap[String, AnyRef], allowBuildBreakerOverride: java.lang.Boolean, allowLegacyBranchingOverride: java.lang.Boolean): Object = {
    context.put("allowFailQualityGateOverride", allowBuildBreakerOverride)
    context.put("allowLegacyBranchingOverride", allowLegacyBranchingOverride)
  }

  private def isAnySonarBuildConfigFieldOverridden(context: JMap[String, AnyRef]) =
    SonarFields.exists(f => Option(context.get(f)).map(_.toString).getOrElse("").trim.nonEmpty)

  /**
   * Gradle wrapper use gives an empty set, so no Sonar capability is required. A missing flag
   * parses as false.
   */
  override def calculateRequirements(taskDefinition: TaskDefinition): JSet[Requirement] = {
    val useGradleWrapper = java.lang.Boolean.valueOf(taskDefinition.getConfiguration.get(SonarTaskConfigConstants.UseGradleWrapper))
    if (useGradleWrapper) {
      return Set[Requirement]().asJava
    }

    val executableLabel = taskDefinition.getConfiguration.get(SonarTaskConfigConstants.ExecutableField)

    // If executableLabel is blank, we need to find any Sonar capability.
    // If it's not blank, we need to find the associated capability
    val requirement: String =
      // A label such as "Sonar 9" gives the default key plus ".Sonar 9". A blank or missing label
      // falls back to getCapabilityKey.
      if (Option(executableLabel).getOrElse("").nonEmpty)
        sonarCapabilityHelper.getDefaultCapabilityKey + "." + executableLabel
      else
        sonarCapabilityHelper.getCapabilityKey

    debug(s"Calculated requirement for this task: '$requirement'")
    // The requirement is matched against the regex ".*", so any value of that capability on the
    // agent satisfies it.
    val requirements: mutable.Set[Requirement] = mutable.Set(
      new RequirementImpl(requirement, true, ".*")
    )
    addAdditionalRequirements(requirements, taskDefinition)
    requirements.asJava
  }

  /**
   * A hook with no effect here; subclasses may add entries to the mutable set before it is
   * returned.
   */
  protected def addAdditionalRequirements(requirements: mutable.Set[Requirement], taskDefinition: TaskDefinition): Unit = {}
}
