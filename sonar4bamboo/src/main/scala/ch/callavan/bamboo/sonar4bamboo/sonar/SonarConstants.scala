package ch.callavan.bamboo.sonar4bamboo.sonar

/**
 * Names of the sonar properties the scanner takes, and the keys under which the plug-in keeps its
 * runtime data and build data. The server keys double as runtime-data keys, because
 * SonarServerConfigCmdDecorator passes each runtime value on as -Dkey=value.
 */
object SonarConstants {

  // sonar properties
  val SonarHostUrl = "sonar.host.url"
  val SonarLogin = "sonar.login"
  val SonarPassword = "sonar.password"
  val SonarOrganizationKey = "sonar.organization"
  val SonarProjectKey = "sonar.projectKey"
  val SonarProjectName = "sonar.projectName"
  val SonarProjectVersion = "sonar.projectVersion"
  val SonarSources = "sonar.sources"
  val SonarTests = "sonar.tests"
  val SonarInclusions = "sonar.inclusions"
  val SonarTestInclusions = "sonar.test.inclusions"
  val SonarLanguage = "sonar.language"
  val SonarJavaSource = "sonar.java.source"
  val SonarJavaTarget = "sonar.java.target"
  val SonarBranch = "sonar.branch"
  val SonarBranchName = "sonar.branch.name"
  val SonarBranchTarget = "sonar.branch.target"
  val SonarPrKey = "sonar.pullrequest.key"
  val SonarPrBranch = "sonar.pullrequest.branch"
  val SonarPrBase = "sonar.pullrequest.base"
  // folder, relative to the working directory, where the scanner writes its report metadata
  val SonarReportPath = "sonar.report.path"
  val SonarReportTaskFile = "report-task.txt"

  // runtime data, computed on the server before the task runs
  val DisplaySonarHostUrl = "displaySonarHostUrl"
  val SonarLicenseError = "sonarLicenseError"
  val SonarQualityGateOption = "sonarQualityGateOption"
  val SonarServerVersion = "sonarServerVersion"
  val SonarUseWebhooksForQgStatus = "sonarUseWebhooksForQgStatus"
  val SonarBranchTargetName = "sonarBranchTargetName"
  val SonarDiffFiles = "sonarDiffFiles"
  val SonarNoPullRequest = "sonarNoPullRequest"
  val SonarEdition = "sonarEdition"
  val PreparationLog = "preparationLog"

  // build data, recorded by the tasks for the back link and the results panel
  val SonarVisitUrl = "sonarVisitUrl"
  val SonarTasksVisitUrls = "sonarTasksVisitUrls"
  val SonarTasksFailedQualityGates = "sonarTasksFailedQualityGates"
  val SonarQualityGateStatus = "sonarQualityGateStatus"

  // values of the task's server selection
  val FromBuildContext = "fromBuildContext"
  val FromGlobalServerConfig = "fromGlobalServerConfig"

}
