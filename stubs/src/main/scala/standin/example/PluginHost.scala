// Stand-in for the host's plug-in system: reads the plug-in's atlassian-plugin.xml, creates the components
// and module classes it names and hands in, by type, the host's services and the plug-in's own components,
// through constructors and setters, as the host does.
package standin.example

import java.util.{List => JList}

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

import com.atlassian.bamboo.build.CustomBuildProcessorServer
import com.atlassian.bamboo.task.{RuntimeTaskDataProvider, TaskConfigurator, TaskType}
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator
import com.atlassian.plugin.web.model.AbstractWebPanel
import com.atlassian.sal.api.lifecycle.LifecycleAware

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** A task module: the task, its configurator and its runtime data provider. */
case class TaskModule(pluginKey: String, task: TaskType, configurator: TaskConfigurator, runtimeDataProvider: RuntimeTaskDataProvider)

class PluginHost(hostServices: Seq[AnyRef]) {

  val descriptor: Element = PluginHost.readDescriptor()
  val pluginKey: String = descriptor.getAttribute("key")

  private val components = mutable.LinkedHashMap[Class[?], AnyRef]()
  private val componentClasses = PluginHost.children(descriptor, "component").map(e => Class.forName(e.getAttribute("class")))

  PluginHost.children(descriptor, "component-import").map(e => Class.forName(e.getAttribute("interface"))).foreach { i =>
    require(hostServices.exists(i.isInstance), s"The host offers no ${i.getName}")
  }
  componentClasses.foreach(c => lookup(c).get)

  /** The host service or plug-in component of this type, created on first use. */
  def lookup(t: Class[?]): Option[AnyRef] =
    hostServices.find(t.isInstance).orElse(components.values.find(t.isInstance)).orElse {
      componentClasses.find(t.isAssignableFrom).map { c =>
        val component = create(c)
        components(c) = component
        component
      }
    }

  def component[T](t: Class[T]): T = t.cast(lookup(t).getOrElse(throw new IllegalArgumentException(s"No ${t.getName}")))

  /** A module class: its largest constructor and its setters get what they ask for. */
  def create(className: String): AnyRef = create(Class.forName(className))

  private def create(c: Class[?]): AnyRef = {
    val constructor = c.getConstructors.maxBy(_.getParameterCount)
    val instance = constructor.newInstance(constructor.getParameterTypes.map(t =>
      lookup(t).getOrElse(throw new IllegalStateException(s"${c.getName} needs a ${t.getName}")))*).asInstanceOf[AnyRef]
    for {
      setter <- c.getMethods if setter.getName.startsWith("set") && setter.getParameterCount == 1
      value <- lookup(setter.getParameterTypes()(0))
    } setter.invoke(instance, value)
    instance
  }

  /** The lifecycle components' onStart, as the host calls it once the plug-in is enabled. */
  def start(): Unit = components.values.collect { case l: LifecycleAware => l }.foreach(_.onStart())

  val taskModules: Map[String, TaskModule] = PluginHost.children(descriptor, "taskType").map { e =>
    val key = s"$pluginKey:${e.getAttribute("key")}"
    def child(tag: String) = create(PluginHost.children(e, tag).head.getAttribute("class"))
    key -> TaskModule(key, create(e.getAttribute("class")).asInstanceOf[TaskType],
      child("configuration").asInstanceOf[TaskConfigurator], child("runtimeTaskDataProvider").asInstanceOf[RuntimeTaskDataProvider])
  }.toMap

  /** Task plug-in key -> the command decorators declared for it, in declaration order. */
  val decorators: Map[String, JList[TaskProcessCommandDecorator]] = PluginHost.children(descriptor, "taskProcessCommandDecorator")
    .flatMap { e =>
      val decorator = create(e.getAttribute("class")).asInstanceOf[TaskProcessCommandDecorator]
      PluginHost.children(e, "taskType").map(_.getTextContent.trim -> decorator)
    }.groupMap(_._1)(_._2).map((k, v) => k -> v.asJava)

  val buildProcessors: Seq[CustomBuildProcessorServer] =
    PluginHost.children(descriptor, "buildProcessorServer").map(e => create(e.getAttribute("class")).asInstanceOf[CustomBuildProcessorServer])

  val webPanels: Seq[AbstractWebPanel] =
    PluginHost.children(descriptor, "web-panel").map(e => create(e.getAttribute("class")).asInstanceOf[AbstractWebPanel])

  PluginHost.servletFilters(descriptor).keys.foreach(Class.forName)

  /** The entity classes the plug-in keeps in ActiveObjects. */
  val entityClasses: Seq[Class[?]] =
    PluginHost.children(descriptor, "ao").flatMap(PluginHost.children(_, "entity")).map(e => Class.forName(e.getTextContent.trim))
}

object PluginHost {

  def readDescriptor(): Element = {
    val in = getClass.getClassLoader.getResourceAsStream("atlassian-plugin.xml")
    require(in != null, "atlassian-plugin.xml is not on the class path")
    try DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement finally in.close()
  }

  def children(parent: Element, tag: String): Seq[Element] = {
    val nodes = parent.getChildNodes
    (0 until nodes.getLength).map(nodes.item).collect { case e: Element if e.getTagName == tag => e }
  }

  /** Servlet filter class name -> its init parameters; the servlet container creates the filters. */
  def servletFilters(descriptor: Element): Map[String, Map[String, String]] = children(descriptor, "servlet-filter").map { e =>
    e.getAttribute("class") -> children(e, "init-param")
      .map(p => children(p, "param-name").head.getTextContent -> children(p, "param-value").head.getTextContent).toMap
  }.toMap

  def pluginVersion(descriptor: Element): String =
    children(children(descriptor, "plugin-info").head, "version").head.getTextContent.trim

  def i18nResource(descriptor: Element): String =
    children(descriptor, "resource").find(_.getAttribute("type") == "i18n").get.getAttribute("location") + ".properties"
}
