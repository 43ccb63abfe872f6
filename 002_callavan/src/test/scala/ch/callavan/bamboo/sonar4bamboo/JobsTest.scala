package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import com.atlassian.bamboo.task.TaskState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

/** The analysis, quality gate, back link and results panel, as one plan build runs them. */
class JobsTest {

  @Test def analysisRunsTheScannerAndRecordsTheVisitUrl(): Unit = Using.resource(new TestBuild()) { b =>
    assertEquals(TaskState.SUCCESS, b.runBehindLicenceCheck(), b.log)
    assertTrue(b.log.contains("ANALYSIS SUCCESSFUL"), b.log)
    assertTrue(b.customBuildData(SonarConstants.SonarTasksVisitUrls).contains(s"${b.sonarQube.url}/dashboard?id=shop%3Aweb"))
    assertTrue(b.log.contains("-Dsonar.login=******"), b.log)
    assertFalse(b.log.contains(TestBuild.Token), b.log)
  }
}
