package ch.callavan.bamboo.sonar4bamboo.tasks

/**
 * Each value is the key under which a task setting is saved and read back by the ftl. The string
 * is what persists, not the constant name. Changing a value leaves settings already saved under
 * the old key unread.
 */
object SonarTaskConfigConstants {

  // general executable configuration
  val ExecutableField = "executable"

  // gradle settings
  val UseGradleWrapper: String = "useGradleWrapper"
  /**
   * Only the constant name carries the deprecation; the key string is unchanged, so settings
   * stored under it still match.
   */
  val UseNewGradleSonarQubePluginDeprecated: String = "useNewGradleSonarQubePlugin"
  val GradleWrapperLocation: String = "gradleWrapperLocation"

  // old settings for sonar server to be used, upgrades to SonarServerSelectionField
  @Deprecated val UseGlobalSonarServerConfigField: String = "useGlobalSonarServerConfig"
  // new value for sonar server selection
  val SonarServerSelectionField: String = "sonarServerSelection"
  /**
   * The selected edition is stored separately from the server selection; its choices are listed
   * under SonarEditionSelectionOptionsField.
   */
  val SonarEditionSelectionField: String = "sonarEditionSelection"
  // possible values in ftl for community and non-community sonar plugin
  val SonarEditionSelectionOptionsField: String = "sonarEditionSelectionOptions"
  // possible values in ftl for server selection
  val SonarServerSelectionOptionsField: String = "sonarServerSelectionOptions"
  // all sonar servers available in BambooSonarConfigurator to be stored within the task
  val SonarServerConfigs: String = "sonarServerConfigs"

  // ***NEW*** value for broken quality gate selection: BrokenQualityGateOption
  val BrokenQualityGateOptionField: String = "brokenQualityGateOption"
  // ***OLD*** boolean - use BrokenQualityGateOptionField instead
  // old field for fail build for broken quality gates. had just two values which were mapped to the BrokenQualityGateOptionField
  // false: will of course be mapped to the "just add a comment" option
  // true: will be mapped to the "fail the build" option
  val OldFailBuildForBrokenQualityGatesField: String = "failBuildForBrokenQualityGates"
  // available values for broken quality gate option propagated to the ftl
  val AvailableBrokenQualityGateOptions: String = "availableBrokenQualityGateOptions"

  // ***NEW*** key of selected sonar config in BambooSonarConfigurator
  val ChosenSonarConfigIdField: String = "chosenSonarConfigId"
  // override global settings checkbox and server/login/password fields
  val OverrideSonarLoginField: String = "overrideSonarLogin"
  // ***NEW*** name of the bamboo variable containing the login token
  val OverrideSonarLoginVariableField: String = "overrideSonarLoginVariable"
  /**
   * The key lacks the "Variable" part of the constant name. Always refer to the constant rather
   * than rebuilding the string from its name.
   */
  val OverrideSonarLoginVariableOptions: String = "overrideSonarLoginOptions"

  // predefined variable fields
  val BuildJdkField: String = "buildJdk"
  val EnvironmentVariablesField: String = "environmentVariables"
  val WorkingSubDirectoryField: String = "workingSubDirectory"
  val AdditionalPropertiesField: String = "additionalProperties"

  // sonar-runner specific fields
  val SonarBranchField: String = "sonarBranch"
  // new auto branch field replaces old legacy branching field
  val LegacySonarBranchField: String = "legacyBranching"
  /**
   * Both this key and LegacySonarBranchField stay defined, so a configuration saved with either
   * one still has its key available.
   */
  val AutoBranchField: String = "autoBranch"

  // msbuild relevant fields
  val FailBuildForSonarErrorsField: String = "failBuildForSonarErrors"
  // this field is outdated and not referenced in the ftl anymore.
  val MsBuildDllField: String = "msbuilddll"
  val ReplaceSpecialBranchCharsField: String = "replaceSpecialBranchChars"
  val IllegalBranchCharsReplacementField: String = "illegalBranchCharsReplacement"

  // not interpreted fields
  val SonarLanguageField: String = "sonarLanguage"
  val SonarJavaSourceField: String = "sonarJavaSource"
  val SonarJavaTargetField: String = "sonarJavaTarget"

  /**
   * Unlike the camel-case field keys, this value repeats the constant name verbatim, so it does
   * not follow the field naming used elsewhere here.
   */
  val SonarServerNotFound: String = "SonarServerNotFound"

  // regular sonar project config
  val SonarProjectKeyField: String = "sonarProjectKey"
  val SonarProjectNameField: String = "sonarProjectName"
  val SonarProjectVersionField: String = "sonarProjectVersion"
  val SonarSourcesField: String = "sonarSources"
  val SonarTestsField: String = "sonarTests"
  // override sonar config in repository
  val OverrideSonarBuildConfigField: String = "overrideSonarBuildConfig"

  // incremental mode configuration
  // dynamically hide and show fields for incremental mode depending on chosen sonar and vcs branch
  val IncrementalModeField: String = "incrementalMode"
  // incremental mode enabled with the possibility to define a branch regex
  val IncrementalModeGitBranchPatternField: String = "incrementalModeGitBranchPattern"
  // from the incremental mode we only propagate the bamboo username and not the password
  val IncrementalUserNameField: String = "incrementalModeBambooUser"
  val IncrementalFileForInclusionListField: String = "incrementalFileForInclusionList"
  // properties for showing correct info when there is an issue in order to execute incremental mode
  val IncrementalModeNotPossibleField: String = "incrementalModeNotPossible"
  val IncrementalNoPullRequestField: String = "incrementalNoPullRequest"
  // possible values in ftl for incremental mode
  val IncrementalModeOptions: String = "incrementalModeOptions"
  /**
   * The option list pairs with IncrementalNoPullRequestField, just as IncrementalModeOptions pairs
   * with IncrementalModeField.
   */
  val IncrementalNoPullRequestOptions: String = "incrementalNoPullRequestOptions"
  val IncrementalModeRunFullAnalysisField: String = "incrementalModeRunFullAnalysis"
  /**
   * The saved key itself ends in "Field"; it must stay exactly as is to match configurations that
   * already contain it.
   */
  val IncrementalModeFailBuildField: String = "incrementalModeFailBuildField"
  // skip task in incremental mode in case we're on a short lived feature branch
  val IncrementalModeSkipTaskField: String = "incrementalModeSkipTask"

  // options within the task to configure error handling of the task
  val FailBuildForTaskErrorsField: String = "failBuildForTaskErrors"

  // hidden input field to propagate chosen sonar branch (sonar 6.x) from quick access buttons => ftl
  val ChosenSonarBranchField: String = "chosenBranchName"

  /*
   * the long lived branch name of the current repo/plan
   * not to be used in ftl/html. only for internal configuration parsing. can be manually overridden in the task config for special cases
   */
  val SonarMainBranchField: String = "sonarMainBranch"

  /**
   * These fields are hidden inputs.
   * They are filled via bamboo variables later on during the execution in the SonarAnalyzerTask.scala
   */
  val SonarPullRequestAnalysisField: String = "sonarPullRequestAnalysis"

  // hidden input fields can be passed as an env variable to the gradle/maven/runner/msbuild using a bamboo var
  // this option enables more debug log output in order to find the problem easier when something fails
  val EnableDebugBuildLog: String = "enableDebugBuildLog"

}
