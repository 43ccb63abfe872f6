/*
 * Calls deduceSonarAnalysisParameters on a task context whose working directory holds
 * sonar-project.properties with key shop:web and name Shop. Each case varies the chosen branch
 * mode, the server version in runtime data, the task config and custom variables, then checks the
 * resulting scanner -D arguments.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.io.File
import java.nio.file.Files

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host._

import scala.jdk.CollectionConverters._

class SonarBranchOrPrParamAnalyzerTest {
  private val dir = Files.createTempDirectory("wd").toFile
  Files.writeString(new File(dir, "sonar-project.properties").toPath, "sonar.projectKey=shop:web\nsonar.projectName=Shop\n")
  /**
   * The branch name contains a slash and a space, so tests can see which characters are replaced.
   */
  private val Branch = Map(SonarBranchField -> "feature/a b")

  private def params(chosen: String, version: String, conf: Map[String, String], vars: Map[String, String] = Map()) = {
    val ctx = new SimpleTaskContext(1, "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.sonarscannertask", null, new SimpleBuildLogger, dir)
    ctx.setConfigurationMap(new SimpleConfigurationMap(conf.asJava))
    ctx.setRuntimeTaskContext(Map(ChosenSonarBranchField -> chosen, SonarServerVersion -> version,
      SonarBranchTargetName -> "develop").filter(_._2 != null).asJava)
    new SonarBranchOrPrParamAnalyzer()(new SimpleCustomVariableContext(vars.asJava)).deduceSonarAnalysisParameters(ctx)
  }

  @Test def legacyBranchIsFoldedIntoKeyAndNameFrom78(): Unit = {
    // Below 7.8 the legacy sonar.branch is passed. From 7.8 on, the branch is appended to the
    // project key after a colon and to the name after a space.
    assertEquals(List("-Dsonar.branch=feature/a b"), params(SonarBranch, "7.7", Branch))
    assertEquals(List("-Dsonar.projectKey=shop:web:feature/a b", "-Dsonar.projectName=Shop feature/a b"),
      params(SonarBranch, "7.8", Branch))
  }

  @Test def illegalBranchCharsAreReplacedByVersionOrUserChoice(): Unit = {
    def key(version: String, conf: (String, String)*) =
      params(SonarBranch, version, Branch ++ conf).head.stripPrefix("-Dsonar.projectKey=shop:web:")
    // Without the user option, 7.9.2 and 8.0 keep the name while 7.9.3 and 8.3 replace with '-'.
    // An absent version counts as recent. With the option, its replacement is used, and '_' when
    // none is given, even on 8.0.
    assertEquals("feature/a b", key("7.9.2"))
    assertEquals("feature-a-b", key("7.9.3"))
    assertEquals("feature/a b", key("8.0"))
    assertEquals("feature-a-b", key("8.3"))
    assertEquals("feature-a-b", key(null)) // unknown version: a recent server
    assertEquals("feature.a.b", key("8.3", ReplaceSpecialBranchCharsField -> "true", IllegalBranchCharsReplacementField -> "."))
    assertEquals("feature_a_b", key("8.0", ReplaceSpecialBranchCharsField -> "true"))
  }

  @Test def branchNameSkipsMainBranchAndTargetOnlyBelow81(): Unit = {
    def p(version: String, branch: String, conf: (String, String)*) =
      params(SonarBranchName, version, Map(AutoBranchField -> "true") ++ conf, Map("planRepository.branch" -> branch))
    // On 8.0 both name and target are passed. On 8.1 the target is dropped. The main branch,
    // master by default or the configured one, omits the name but keeps the target.
    assertEquals(List("-Dsonar.branch.name=feature/x", "-Dsonar.branch.target=develop"), p("8.0", "feature/x"))
    assertEquals(List("-Dsonar.branch.name=feature/x"), p("8.1", "feature/x"))
    assertEquals(List("-Dsonar.branch.target=develop"), p("8.0", "master"))
    assertEquals(List("-Dsonar.branch.target=develop"), p("8.0", "trunk", SonarMainBranchField -> "trunk"))
  }

  @Test def pullRequestParamsComeFromPrVariablesUnlessCommunityOrOff(): Unit = {
    val pr = Map("repository.pr.sourceBranch" -> "feature/x", "repository.pr.targetBranch" -> "main", "repository.pr.key" -> "7")
    val on = Map(SonarBranchField -> "feature/x", SonarPullRequestAnalysisField -> "true")
    def p(conf: Map[String, String], vars: Map[String, String] = pr) = params(SonarBranchName, "8.3", conf, vars)
    // Pull-request analysis takes branch, base and key from the repository.pr variables. Community
    // edition or analysis switched off falls back to the branch name, and a missing pr key throws.
    assertEquals(List("-Dsonar.pullrequest.branch=feature/x", "-Dsonar.pullrequest.base=main", "-Dsonar.pullrequest.key=7"), p(on))
    assertEquals(List("-Dsonar.branch.name=feature/x"), p(on + (SonarEditionSelectionField -> "COMMUNITY_EDITION")))
    assertEquals(List("-Dsonar.branch.name=feature/x"), p(on - SonarPullRequestAnalysisField))
    assertThrows(classOf[IllegalStateException], () => p(on, pr - "repository.pr.key"))
  }
}
