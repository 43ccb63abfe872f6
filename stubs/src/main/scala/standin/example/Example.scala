// The host's part in one run: starts the SonarQube and Bitbucket replacements and the telemetry listener on
// loopback, loads the plug-in from atlassian-plugin.xml with the host stand-ins, starts it, and runs one plan
// build on a project folder with the task configuration and global server config of a small properties file.
// Usage: Example <project folder> <task configuration file>
package standin.example

import java.io.{File, FileInputStream}
import java.util.Properties

import com.atlassian.bamboo.plan.PlanResultKey
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import standin.bitbucket.BitbucketServer
import standin.host._
import standin.sonarqube.SonarQubeServer
import standin.telemetry.PlausibleListener

import scala.jdk.CollectionConverters._

object Example {

  def main(args: Array[String]): Unit = {
    require(args.length == 2, "Usage: Example <project folder> <task configuration file>")
    val projectFolder = new File(args(0)).getAbsoluteFile
    val settings = new Properties()
    val in = new FileInputStream(args(1))
    try settings.load(in) finally in.close()
    def setting(key: String) = Option(settings.getProperty(key)).getOrElse(throw new IllegalArgumentException(s"$key is not set"))
    def withPrefix(prefix: String) = settings.stringPropertyNames.asScala.filter(_.startsWith(prefix)).map(k => k.stripPrefix(prefix) -> settings.getProperty(k)).toMap

    val sonarQube = SonarQubeServer.start(0, setting("sonarqube.version"), Option(settings.getProperty("sonarqube.token")), setting("sonarqube.maxNcloc").toInt)
    val bitbucket = BitbucketServer.start(0, new File(setting("bitbucket.pullRequests")), setting("bitbucket.pageSize").toInt)
    val plausible = PlausibleListener.start(0)
    System.setProperty("plausible.event.url", plausible.url)
    try {
      val host = startPlugin(setting("bamboo.baseUrl"), withPrefix("variable."), withPrefix("capability."), bitbucket.url)
      // plays the plug-in's admin page: one global server config, pointing at the SonarQube replacement
      val serverConfig = withPrefix("server.").map((k, v) => k -> (if (v == "true" || v == "false") java.lang.Boolean.valueOf(v) else v)) +
        ("ServerHostUrl" -> sonarQube.url)
      host.component(classOf[InMemoryActiveObjects]).create(host.entityClasses.head.asInstanceOf[Class[net.java.ao.RawEntity[Integer]]], serverConfig.asJava)

      val build = new PlanBuild(host, host.taskModules(s"${host.pluginKey}:${setting("task.key")}"), withPrefix("task.config."), projectFolder,
        new PlanResultKey(setting("plan.key"), setting("plan.buildNumber").toInt),
        Map(setting("repository.pluginKey") -> withPrefix("repository.config.")))
      val runtimeData = build.serverSide()
      val state = build.agentSide(runtimeData)
      build.afterBuild()
      val panel = build.resultsPanel()

      println("\n==== Build log")
      build.log.foreach(println)
      println(s"\n==== Task state: $state")
      println("\n==== SonarQube project links")
      sonarQube.projectKeys.foreach(key => sonarQube.projectLinks(key).foreach((name, url) => println(s"$key: $name -> $url")))
      println("\n==== Results panel\n" + panel)
    } finally {
      Thread.sleep(500) // lets the telemetry event posted in the background arrive
      Seq(() => sonarQube.stop(), () => bitbucket.stop(), () => plausible.stop()).foreach(_())
    }
  }

  /** Loads and starts the plug-in with the host's services. */
  def startPlugin(baseUrl: String, variables: Map[String, String], capabilities: Map[String, String], bitbucketUrl: String): PluginHost = {
    val descriptor = PluginHost.readDescriptor()
    val texts = new PropertiesTextProvider(PluginHost.i18nResource(descriptor))
    val decorators = new java.util.HashMap[String, java.util.List[com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator]]()
    val host = new PluginHost(Seq(
      new HostApplicationProperties(baseUrl, "9.6.0"),
      new HostPluginAccessor(descriptor.getAttribute("key"), PluginHost.pluginVersion(descriptor)),
      new HostPluginLicenseManager(),
      new InMemoryActiveObjects(),
      new HostApplicationLinkService(java.util.List.of(new HostApplicationLink("bitbucket", bitbucketUrl, false))),
      new HostImpersonationService(),
      new Base64EncryptionService(),
      new SimpleCustomVariableContext(variables.asJava),
      new SimpleProcessService(decorators),
      new SimpleCapabilityContext(capabilities.map((k, v) => k -> new File(v).getAbsolutePath).asJava),
      new SimpleEnvironmentVariableAccessor(),
      new SimpleTaskConfiguratorHelper(),
      texts,
      new HostAuthenticationContext(texts),
      new SimpleVariableDefinitionManager(java.util.List.of()),
      new UIConfigSupport(),
    ))
    decorators.putAll(host.decorators.asJava)
    host.start()
    host
  }
}
