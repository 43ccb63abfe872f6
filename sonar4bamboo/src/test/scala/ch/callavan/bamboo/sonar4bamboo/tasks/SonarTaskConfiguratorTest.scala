/*
 * Loads the plug-in through TestBuild and drives the scanner task's configurator the way the host
 * does. validate() fills a host error collection from action parameters, populateContextForEdit()
 * fills the edit-page context, and calculateRequirements() yields the agent requirements. The
 * tests compare the set of fields with errors and the list of general messages.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.TestBuild
import com.atlassian.bamboo.task.{TaskConfigurator as C, TaskRequirementSupport as R}
import org.junit.jupiter.api._, Assertions._
import standin.example.Example
import standin.host._
import scala.jdk.CollectionConverters._
import scala.util.Using

class SonarTaskConfiguratorTest {

  private val Key = "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.sonarscannertask"
  private val (src, tgt, sel, pat, user, repl, to) = ("sonarJavaSource", "sonarJavaTarget", "sonarServerSelection",
    "incrementalModeGitBranchPattern", "incrementalModeBambooUser", "replaceSpecialBranchChars", "illegalBranchCharsReplacement")
  private val Edition = "sonarEditionSelection" -> "COMMERCIAL_EDITION"
  private val Global = Seq(sel -> "fromGlobalServerConfig", Edition, "chosenSonarConfigId" -> "1")
  private val Incremental = Global :+ ("incrementalMode" -> "true")

  /**
   * Returns the field-error keys and the general messages; fields() keeps only the keys.
   */
  private def validate(c: C, fields: (String, String)*) = {
    val (p, e) = (new HostActionParametersMap, new HostErrorCollection)
    fields.foreach(p.put(_, _))
    c.validate(p, e)
    (e.getFieldErrors.keySet.asScala, e.getErrorMessages.asScala.toList)
  }
  private def fields(c: C, f: (String, String)*) = validate(c, f*)._1
  private def configurator(test: C => Unit) = Using.resource(new TestBuild())(b => test(b.host.taskModules(Key).configurator))

  @Test def validation(): Unit = configurator { c =>
    assertEquals((Set(), Nil), validate(c, Global ++ Seq(src -> "1.8", tgt -> "11", to -> "/")*))
    // A non-numeric target level fails, and "/" fails as the replacement once special-character
    // replacement is on; "/" with replacement off passed in the case above.
    assertEquals(Set(tgt, to), fields(c, Global ++ Seq(tgt -> "abc", repl -> "true", to -> "/")*))
    // Without any server selection, only that field is reported.
    assertEquals(Set(sel), fields(c, Edition))

    // a valid selection's error is the global config one, a given pattern's the regex one
    assertEquals(Set(sel, pat, user), fields(c, sel -> "fromBuildContext", Edition, "incrementalMode" -> "true"))
    // With a valid global selection, only the invalid pattern "a(" and the missing user remain.
    assertEquals(Set(pat, user), fields(c, Incremental :+ (pat -> "a(")*))
    assertEquals((Set(), Nil), validate(c, Incremental ++ Seq(pat -> "a.*", user -> "admin", repl -> "true", to -> "-")*))

    // This host starts with an empty ActiveObjects store, so config id 1 names no server and is
    // the only field reported.
    val none = Example.startPlugin("http://localhost", Map(), Map(), "http://127.0.0.1").taskModules(Key).configurator
    assertEquals(Set("chosenSonarConfigId"), fields(none, Global*))
  }

  @Test def editContextAndRequirements(): Unit = configurator { c =>
    def definition(config: (String, String)*) = new SimpleTaskDefinition(1, config.toMap.asJava)
    def gateOption(config: (String, String)*) = {
      val context = new java.util.HashMap[String, AnyRef]()
      c.populateContextForEdit(context, definition(config*))
      context.get("brokenQualityGateOption")
    }
    val old = "failBuildForBrokenQualityGates"
    // The old true flag maps to break-build, old false sets no option, and an explicit "show" wins
    // over the old flag.
    assertEquals(List("break-build", null, "show"),
      List(gateOption(old -> "true"), gateOption(old -> "false"), gateOption(old -> "true", "brokenQualityGateOption" -> "show")))

    def requirements(config: (String, String)*) = c.asInstanceOf[R].calculateRequirements(definition(config*)).asScala.map(_.toString)
    // The expected text is the requirement's toString, with the executable's label appended to
    // system.builder.sonarscanner.
    def requirement(key: String) = Set(s"Requirement[key=system.builder.sonarscanner.$key, regexMatch=true, match=.*]")
    assertEquals(requirement("sq9"), requirements("executable" -> "sq9"))
    // With the Gradle wrapper, the task needs no scanner capability.
    assertEquals(Set(), requirements("executable" -> "sq9", "useGradleWrapper" -> "true"))
  }
}
