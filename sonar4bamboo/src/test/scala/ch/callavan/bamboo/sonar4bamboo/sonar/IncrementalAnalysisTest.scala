/*
 * Runs the server side of a TestBuild with incremental mode on, for Bamboo user bob. It checks the
 * diff files, branch target and no-pull-request flag added to the runtime data, given a Bitbucket
 * pull-request file keyed by "project/slug". `data` merges extra task options into the scanner
 * task, builds, and returns the runtime data as a Scala map, closing the build afterward.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import ch.callavan.bamboo.sonar4bamboo.TestBuild
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

/** Incremental mode on the server side: the pull request's changed files, or the task's choice without one. */
class IncrementalAnalysisTest {
  /**
   * One open pull request from feature/x into develop at revision abc123, matching the default
   * plan variables.
   */
  private val PullRequest = """{"PROJ/shop": [{"id": 1, "fromBranch": "feature/x", "toBranch": "develop",
    "latestCommit": "abc123", "changes": ["src/A.java", "src/B.java", "src/C.java"]}]}"""

  private def data(task: (String, String)*)(pullRequests: String = PullRequest, sonarVersion: String = "7.9.1", branch: String = "feature/x") =
    Using.resource(new TestBuild(TestBuild.ScannerTask ++ Map("incrementalMode" -> "true", "incrementalModeBambooUser" -> "bob") ++ task,
      sonarVersion = sonarVersion, pullRequests = pullRequests,
      variables = Map("planRepository.branch" -> branch, "planRepository.revision" -> "abc123")))(_.build.serverSide().asScala.toMap)

  @Test def pullRequestGivesAllChangedFilesAndTheTargetBelowSonar81(): Unit = {
    val below81 = data()()
    assertEquals(Some("src/A.java,src/B.java,src/C.java"), below81.get(SonarDiffFiles))
    assertEquals(Some("develop"), below81.get(SonarBranchTargetName))
    // From SonarQube 8.1 on, the branch target is not set.
    assertEquals(None, data()(sonarVersion = "8.1.0").get(SonarBranchTargetName))
  }

  @Test def withoutPullRequestTheTaskOptionDecides(): Unit = {
    def noPr(option: String) = data("incrementalNoPullRequest" -> option)("""{"PROJ/shop": []}""")
    // With the fail option and no pull request, computing server data throws, naming the branch.
    val e = assertThrows(classOf[IllegalStateException], () => noPr("incrementalModeFailBuildField"))
    assertTrue(e.getMessage.contains("No pull request found for branch feature/x"), e.getMessage)
    val full = noPr("incrementalModeRunFullAnalysis")
    // The full-analysis option adds neither key, while the skip option sets the no-pull-request
    // flag to "true".
    assertFalse(full.contains(SonarDiffFiles) || full.contains(SonarNoPullRequest), full.toString)
    assertEquals(Some("true"), noPr("incrementalModeSkipTask").get(SonarNoPullRequest))
  }

  @Test def branchOutsideThePatternLooksUpNoPullRequest(): Unit = {
    // master does not match feature/.*, so no pull request is looked up and neither key appears.
    val master = data("incrementalModeGitBranchPattern" -> "feature/.*")(branch = "master")
    assertFalse(master.contains(SonarDiffFiles) || master.contains(SonarNoPullRequest), master.toString)
  }
}
