/*
 * Its constructor builds everything one plan build needs. That is a SonarQubeServer that accepts
 * Token and fails gates above maxNcloc, and a temporary project directory holding `files`. It adds
 * a BitbucketServer answering from a pull-request JSON file, and a started PluginHost with scanner
 * and Maven capabilities. Then a saved SonarServerEntity pointing at that SonarQube server, and a
 * PlanBuild of the chosen task module. The order is required: the SonarQube URL must exist before
 * the entity is saved, and the Bitbucket URL before the host starts. close stops only the two
 * servers.
 */
package ch.callavan.bamboo.sonar4bamboo

import java.io.File
import java.nio.file.Files

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import com.atlassian.bamboo.plan.PlanResultKey
import com.atlassian.bamboo.task.TaskState
import standin.bitbucket.BitbucketServer
import standin.example.{Example, PlanBuild, PluginHost}
import standin.host.InMemoryActiveObjects
import standin.sonarqube.SonarQubeServer

import scala.jdk.CollectionConverters._

/**
 * One plan build of the plug-in as the host loads it, against the SonarQube and Bitbucket replacements
 * on free loopback ports, on a copy of `files` (path -> content).
 */
class TestBuild(
  taskConfig: Map[String, String] = TestBuild.ScannerTask,
  server: Map[String, AnyRef] = TestBuild.Server,
  files: Map[String, String] = TestBuild.ScannerProject,
  taskKey: String = "sonar4bamboo.sonarscannertask",
  sonarVersion: String = "9.9.0",
  maxNcloc: Int = 1000,
  variables: Map[String, String] = Map("planRepository.branch" -> "master", "planRepository.revision" -> "abc123"),
  pullRequests: String = "{}",
  baseUrl: String = "http://localhost:8085",
) extends AutoCloseable {

  /**
   * Port 0 lets the system choose a free port; the actual address is read back through url.
   */
  val sonarQube: SonarQubeServer = SonarQubeServer.start(0, sonarVersion, Some(TestBuild.Token), maxNcloc)
  val projectDir: File = Files.createTempDirectory("project").toFile
  files.foreach { (path, content) =>
    val file = projectDir.toPath.resolve(path)
    // Parent directories are created first, so nested paths such as src/shop/Cart.java can be
    // written.
    Files.createDirectories(file.getParent)
    Files.writeString(file, content)
  }
  /**
   * The pull-request JSON goes to its own temp file, which the Bitbucket server reads from.
   */
  private val pullRequestFile = Files.writeString(Files.createTempFile("pull-requests", ".json"), pullRequests)
  val bitbucket: BitbucketServer = BitbucketServer.start(0, pullRequestFile.toFile, 2)

  val host: PluginHost = Example.startPlugin(baseUrl, variables,
    Map("system.builder.sonarscanner.Sonar Scanner" -> "../stubs/scanner", "system.builder.mvn3.Maven 3" -> "../stubs/scanner/maven"), bitbucket.url)
  // ServerHostUrl is added after Server, so it overrides any value there and always points at this
  // build's SonarQube server.
  host.component(classOf[InMemoryActiveObjects]).create(classOf[SonarServerEntity], (server + ("ServerHostUrl" -> sonarQube.url)).asJava)

  /**
   * The build result key is PROJ-SHOP-1. The single Bitbucket repository has project PROJ and slug
   * shop, the pair that pull-request files key as "PROJ/shop".
   */
  val build: PlanBuild = new PlanBuild(host, host.taskModules(s"${host.pluginKey}:$taskKey"), taskConfig, projectDir,
    new PlanResultKey("PROJ-SHOP", 1), Map(TestBuild.BitbucketRepository -> Map(
      "repository.stash.server" -> "bitbucket", "repository.stash.projectKey" -> "PROJ", "repository.stash.repositorySlug" -> "shop")))

  /** The task run with the runtime data the server computed, less the licence error. */
  def runBehindLicenceCheck(): TaskState = {
    val runtimeData = build.serverSide()
    // Tests run without a licence, so removing this key is what lets agentSide go on to run the
    // task.
    runtimeData.remove(SonarConstants.SonarLicenseError)
    build.agentSide(runtimeData)
  }

  /**
   * An immutable Scala copy of the build result's custom data at the time of the call.
   */
  def customBuildData: Map[String, String] = build.buildContext.getBuildResult.getCustomBuildData.asScala.toMap

  def log: String = build.log.mkString("\n")

  override def close(): Unit = {
    sonarQube.stop()
    bitbucket.stop()
  }
}

object TestBuild {
  /**
   * The token the SonarQube server accepts, also saved in the server entity; tests check it is
   * masked in logs.
   */
  val Token = "squ_test_token"
  val BitbucketRepository = "com.atlassian.bamboo.plugins.stash.atlassian-bamboo-plugin-stash:stash-rep"

  /**
   * Default task config: the global server with id "1", commercial edition, break-build on a
   * failed gate, failing on scanner errors, and auto branch with master as the main branch.
   */
  val ScannerTask: Map[String, String] = Map(
    "sonarServerSelection" -> "fromGlobalServerConfig", "chosenSonarConfigId" -> "1",
    "sonarEditionSelection" -> "COMMERCIAL_EDITION", "brokenQualityGateOption" -> "break-build",
    "failBuildForSonarErrors" -> "true", "autoBranch" -> "true", "sonarMainBranch" -> "master")

  val Server: Map[String, AnyRef] = Map(
    "ServerName" -> "Local", "SonarEdition" -> "COMMERCIAL_EDITION", "ServerUsertoken" -> Token,
    "AddSonarProjectLink" -> java.lang.Boolean.TRUE, "UseLegacyBranching" -> java.lang.Boolean.FALSE,
    "OverrideLegacyBranching" -> java.lang.Boolean.TRUE, "OverrideQgBuildBreaker" -> java.lang.Boolean.TRUE)

  /**
   * A minimal scanner project with key shop:web, name Web Shop and sources under src, matching the
   * dashboard id and panel text other tests expect.
   */
  val ScannerProject: Map[String, String] = Map(
    "sonar-project.properties" -> "sonar.projectKey=shop:web\nsonar.projectName=Web Shop\nsonar.sources=src\n",
    "src/shop/Cart.java" -> "package shop;\n\npublic class Cart {\n    long total;\n}\n",
    "src/shop/Item.java" -> "package shop;\n\npublic record Item(String name, long price) {\n}\n")
}
