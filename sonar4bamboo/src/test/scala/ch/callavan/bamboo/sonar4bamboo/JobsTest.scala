/*
 * Exercises each job of the plug-in end to end through TestBuild. The tests cover start-up
 * telemetry, the task configurator's form handling, server-side runtime data and command
 * decorators. They also run the scanner and Maven tasks and check quality gate failure, the
 * SonarQube back link, the results panel and the licence gate. Each test opens its own TestBuild
 * in Using.resource so the servers it started are stopped afterward. Most runs go through
 * runBehindLicenceCheck, which removes the licence error the server side reports.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import com.atlassian.bamboo.task.TaskState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host._
import standin.telemetry.PlausibleListener

import scala.jdk.CollectionConverters._
import scala.util.Using

/** One test a job of the plug-in, each through a plan build as the host runs it. */
class JobsTest {

  private val Licence = "No license found for Sonar for Bamboo. Please go to the Universal Plug-in Manager to purchase one."

  /**
   * appName is first set to a sentinel, so the later assertion proves that plug-in start overwrote
   * it.
   */
  @Test def pluginStartNamesTheAppAndSendsAppStarted(): Unit = {
    val listener = PlausibleListener.start(0)
    System.setProperty("plausible.event.url", listener.url)
    ch.callavan.atlassian.Logging.appName = "MissingAppName"
    try Using.resource(new TestBuild(baseUrl = "http://bamboo.example.test:8085")) { _ =>
      assertEquals("sonar4bamboo", ch.callavan.atlassian.Logging.appName)
      // AppStarted arrives asynchronously, so the listener is polled every 20 ms for up to five
      // seconds before asserting.
      val deadline = System.currentTimeMillis + 5000
      while (listener.events.isEmpty && System.currentTimeMillis < deadline) Thread.sleep(20)
      assertTrue(listener.events.exists(_.contains("\"AppStarted\"")), listener.events.toString)
    } finally {
      System.clearProperty("plausible.event.url")
      listener.stop()
    }
  }

  @Test def configuratorFillsTheFormValidatesSavesAndRequires(): Unit = Using.resource(new TestBuild()) { b =>
    val configurator = b.build.module.configurator.asInstanceOf[SonarTaskConfigurator]
    val context = new java.util.HashMap[String, AnyRef]()
    // The create form defaults to the global server config, lists the one saved server with its
    // edition suffix, and offers "Fail the build" as the no-pull-request incremental option.
    configurator.populateContextForCreate(context)
    assertEquals(SonarConstants.FromGlobalServerConfig, context.get("sonarServerSelection"))
    assertEquals(List("Local (Developer Edition or higher, SonarCloud.io)"),
      context.get("sonarServerConfigs").asInstanceOf[java.util.List[SonarServerEntity]].asScala.map(_.getServerName).toList)
    assertEquals("Fail the build", context.get("incrementalNoPullRequestOptions").asInstanceOf[java.util.Map[String, String]].get("incrementalModeFailBuildField"))

    val params = new HostActionParametersMap()
    // "1.8.0" is refused as a Java version, so validate records one field error plus the generic
    // form message. notAField is a key the configurator does not know.
    Map("sonarJavaSource" -> "1.8.0", "sonarServerSelection" -> "fromGlobalServerConfig", "chosenSonarConfigId" -> "1",
      "sonarEditionSelection" -> "COMMERCIAL_EDITION", "notAField" -> "x").foreach((k, v) => params.put(k, v))
    val errors = new HostErrorCollection()
    configurator.validate(params, errors)
    assertEquals(Map("sonarJavaSource" -> List("Please enter a Java version such as 1.8 or 17.")), errors.getFieldErrors.asScala.map((k, v) => k -> v.asScala.toList).toMap)
    assertEquals(List("Please correct the errors below."), errors.getErrorMessages.asScala.toList)

    // generateTaskConfigMap keeps a known field even though validate rejected it, and leaves out
    // the unknown key.
    val saved = configurator.generateTaskConfigMap(params, null).asScala
    assertEquals(Some("1.8.0"), saved.get("sonarJavaSource"))
    assertFalse(saved.contains("notAField"))
    // A single requirement on the scanner capability with regex match .*, so any configured
    // scanner path satisfies it.
    assertEquals("Requirement[key=system.builder.sonarscanner.Sonar Scanner, regexMatch=true, match=.*]",
      configurator.calculateRequirements(b.build.taskDefinition).asScala.mkString)
  }

  /**
   * Server-side data reads the URL and token from the saved SonarServerEntity and the gate option
   * from the task config. The version is the one the SonarQube server reports. The licence error
   * is present because no licence is installed here.
   */
  @Test def runtimeDataComesFromTheGlobalServerConfig(): Unit = Using.resource(new TestBuild()) { b =>
    val data = b.build.serverSide().asScala
    assertEquals(Some(b.sonarQube.url), data.get(SonarConstants.SonarHostUrl))
    assertEquals(Some(TestBuild.Token), data.get(SonarConstants.SonarLogin))
    assertEquals(Some(Licence), data.get(SonarConstants.SonarLicenseError))
    assertEquals(Some(SonarConstants.SonarBranchName), data.get("chosenBranchName"))
    assertEquals(Some("break-build"), data.get(SonarConstants.SonarQualityGateOption))
    assertEquals(Some("9.9.0"), data.get(SonarConstants.SonarServerVersion))
  }

  @Test def decoratorsAddServerCredentialsAndTaskProperties(): Unit =
    Using.resource(new TestBuild(taskConfig = TestBuild.ScannerTask ++ Map("sonarSources" -> "src", "sonarProjectVersion" -> "1.2"))) { b =>
      // The task context is built by hand, so the decorators registered for the plug-in key can be
      // folded over a bare command. Each decorator receives the list the previous one returned.
      val taskContext = new SimpleTaskContext(1, b.build.module.pluginKey, b.build.buildContext, b.build.buildLogger, b.projectDir)
      taskContext.setConfigurationMap(new SimpleConfigurationMap(b.build.taskDefinition.getConfiguration))
      taskContext.setRuntimeTaskContext(b.build.serverSide())
      val command = b.host.decorators(b.build.module.pluginKey).asScala
        .foldLeft(java.util.List.of("sonar-scanner"))((command, decorator) => decorator.decorate(taskContext, command))
      // The server's host URL and login come first, then the task's projectVersion and sources,
      // then the report path.
      assertEquals(List("sonar-scanner", s"-Dsonar.host.url=${b.sonarQube.url}", s"-Dsonar.login=${TestBuild.Token}",
        "-Dsonar.projectVersion=1.2", "-Dsonar.sources=src", "-Dsonar.report.path=."), command.asScala.toList)
    }

  @Test def analysisRunsTheScannerAndRecordsTheVisitUrl(): Unit = Using.resource(new TestBuild()) { b =>
    assertEquals(TaskState.SUCCESS, b.runBehindLicenceCheck(), b.log)
    assertTrue(b.log.contains("ANALYSIS SUCCESSFUL"), b.log)
    // The executable-home line appears exactly once, so the scanner home is looked up only once
    // per run.
    assertEquals(1, b.build.log.count(_.contains("Going to use executable home")), b.log)
    // The visit URL percent-encodes the colon in project key shop:web as %3A.
    assertTrue(b.customBuildData(SonarConstants.SonarTasksVisitUrls).contains(s"${b.sonarQube.url}/dashboard?id=shop%3Aweb"))
    // The token is masked in the command line logged by the task and never appears in clear.
    assertTrue(b.log.contains("-Dsonar.login=******"), b.log)
    assertFalse(b.log.contains(TestBuild.Token), b.log)
  }

  /**
   * The Maven 3 task on a pom-only project runs sonar:sonar, and the dashboard key is built from
   * groupId and artifactId.
   */
  @Test def maven3TaskRunsTheSonarGoalOnThePom(): Unit = Using.resource(new TestBuild(taskKey = "sonar4bamboo.maven3task",
    files = Map("pom.xml" -> "<project><groupId>org.shop</groupId><artifactId>cart</artifactId><name>Cart</name></project>",
      "src/main/java/Cart.java" -> "class Cart {}\n"))) { b =>
    assertEquals(TaskState.SUCCESS, b.runBehindLicenceCheck(), b.log)
    assertTrue(b.log.contains("sonar:sonar"), b.log)
    assertTrue(b.customBuildData(SonarConstants.SonarTasksVisitUrls).contains("dashboard?id=org.shop%3Acart"), b.log)
  }

  @Test def analysisRefusesSonarQubeBelow67AndFailsOnScannerErrors(): Unit = {
    // A server reporting 6.5 is refused up front with FAILED and one explicit build error.
    Using.resource(new TestBuild(sonarVersion = "6.5")) { b =>
      assertEquals(TaskState.FAILED, b.runBehindLicenceCheck())
      assertEquals(List("SONAR4BAMBOO: SonarQube version >= 6.7 is required"), b.build.buildContext.getBuildResult.asInstanceOf[SimpleCurrentBuildResult].getBuildErrors.asScala.toList)
    }
    // This project has no sonar-project.properties, so the scanner reports missing mandatory
    // properties. With failBuildForSonarErrors true, the task ends in ERROR.
    Using.resource(new TestBuild(files = Map("src/A.java" -> "class A {}\n"))) { b =>
      assertEquals(TaskState.ERROR, b.runBehindLicenceCheck(), b.log)
      assertTrue(b.build.buildContext.getBuildResult.asInstanceOf[SimpleCurrentBuildResult].getBuildErrors.asScala
        .exists(_.contains("You must define the following mandatory properties")), b.log)
    }
  }

  /**
   * maxNcloc 3 makes the SonarQube server fail the gate on ncloc greater than 3. With break-build
   * the task ends in ERROR and the failed gate is stored, serialised, under task id 1.
   */
  @Test def brokenQualityGateFailsTheTaskWhenAskedTo(): Unit = Using.resource(new TestBuild(maxNcloc = 3)) { b =>
    assertEquals(TaskState.ERROR, b.runBehindLicenceCheck(), b.log)
    assertTrue(b.customBuildData(SonarConstants.SonarTasksFailedQualityGates).startsWith("TaskResultQualityGates(1,QualityGateStatus(ERROR;ncloc+GT+3"))
  }

  @Test def backLinkPointsSonarQubeAtTheBuildResult(): Unit = Using.resource(new TestBuild()) { b =>
    b.runBehindLicenceCheck()
    // afterBuild runs twice, yet exactly one link is expected, so adding the project link must not
    // duplicate it.
    b.build.afterBuild()
    b.build.afterBuild()
    // The link points at build result PROJ-SHOP-1 under TestBuild's default base URL, not at the
    // SonarQube URL.
    assertEquals(Seq("Sonar for Bamboo" -> "http://localhost:8085/browse/PROJ-SHOP-1"), b.sonarQube.projectLinks("shop:web"))
  }

  @Test def resultsPanelShowsTheProjectAndItsGate(): Unit = Using.resource(new TestBuild()) { b =>
    b.runBehindLicenceCheck()
    // One row for project shop:web, titled with its projectName and linked to its dashboard, with
    // the passed-gate icon.
    assertEquals("<h2>Sonar analysis results</h2><table class=\"aui\"><thead><tr><th>Project</th><th>Quality gate status</th></tr></thead><tbody>" +
      s"<tr><td><a href=\"${b.sonarQube.url}/dashboard?id=shop%3Aweb\">Web Shop</a></td>" +
      "<td><p><span class=\"icon icon-Successful\"></span>&nbsp;Quality gate(s) passed</p></td></tr></tbody></table>", b.build.resultsPanel())
  }

  @Test def withoutLicenceTheTaskEndsInTheLicenceError(): Unit = Using.resource(new TestBuild()) { b =>
    // Passing unmodified server data to agentSide keeps the licence error. The task therefore ends
    // in ERROR before any command runs.
    assertEquals(TaskState.ERROR, b.build.agentSide(b.build.serverSide()))
    assertEquals(List(s"SONAR4BAMBOO: $Licence"), b.build.buildContext.getBuildResult.asInstanceOf[SimpleCurrentBuildResult].getBuildErrors.asScala.toList)
    assertFalse(b.log.contains("Running command"), b.log)
  }
}
