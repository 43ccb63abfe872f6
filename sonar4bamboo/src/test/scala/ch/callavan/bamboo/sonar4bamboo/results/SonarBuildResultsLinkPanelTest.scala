/*
 * Renders SonarBuildResultsLinkPanel HTML from a chain summary built from per-job custom data
 * maps. It checks one table row per task or legacy job, gate icons, HTML escaping of gate text,
 * and the empty and error outputs. `row` and `icon` build the expected markup.
 */
package ch.callavan.bamboo.sonar4bamboo.results

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QualityGateStatus as G
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import org.junit.jupiter.api._, Assertions._
import standin.host.{SimpleChainResultsSummary, SimpleResultsSummary}
import scala.jdk.CollectionConverters._

class SonarBuildResultsLinkPanelTest {

  private val H = "http://127.0.0.1:9000/dashboard"
  private val panel = new SonarBuildResultsLinkPanel(null)
  private def html(jobs: Map[String, String]*) = panel.getHtml(Map[String, AnyRef]("resultSummary" ->
    new SimpleChainResultsSummary(jobs.map(j => new SimpleResultsSummary(j.asJava)).asJava)).asJava)
  private def row(url: String, text: String, gate: String) = s"""<tr><td><a href="$url">$text</a></td><td>$gate</td></tr>"""
  private def icon(c: String, text: String) = s"""<p><span class="icon icon-$c"></span>&nbsp;$text</p>"""
  private val Passed = icon("Successful", "Quality gate(s) passed")
  private val Head = "<h2>Sonar analysis results</h2>"

  @Test def rowsPerTaskAndJob(): Unit = {
    // DisplaySonarHostUrl replaces the host URL in links, and both the /index/ path form and the
    // ?id= form become dashboard?id=. Task 3 has no gate entry and shows "Ignoring", and task 2's
    // empty project name falls back to its key.
    val tasks = Map(DisplaySonarHostUrl -> "https://sq", SonarHostUrl -> "http://127.0.0.1:9000",
      SonarTasksVisitUrls -> SonarBuildResultSummary.toTaskResultVisitUrls(Array(
        TaskResultVisitUrl(1, s"$H/index/shop%3Aweb"), TaskResultVisitUrl(2, s"$H?id=shop%3Aapi"), TaskResultVisitUrl(3, s"$H?id=lib"))),
      SonarTasksFailedQualityGates -> SonarBuildResultSummary.toTaskResultQualityGates(Array(
        TaskResultQualityGates(1, List(G("ERROR", "<80% & \"x\"", "Web Shop", "shop:web"))),
        TaskResultQualityGates(2, List(G("SUCCESS", "", "", "shop:api"))))))
    // The legacy gate value is parsed from its first line; the junk line after it is ignored.
    val legacy = Map(SonarVisitUrl -> s"$H?id=old", SonarQualityGateStatus -> s"${G("SUCCESS", "", "Old", "old")}\njunk")
    val d = "https://sq/dashboard?id="
    // The empty job adds nothing, the task job adds three rows, and the legacy job adds one. The
    // last job has only a visit URL, so its key is shown decoded as a:b with an empty gate cell.
    // The header row plus five rows give six "<tr>", so split yields 7 pieces.
    val out = html(Map(), tasks, legacy, Map(SonarVisitUrl -> s"$H?id=a%3Ab"))
    assertTrue(out.endsWith(
      row(d + "shop%3Aweb", "Web Shop", icon("Failed", "&lt;80% &amp; &quot;x&quot;")) + row(d + "shop%3Aapi", "shop:api", Passed) +
      row(d + "lib", "lib", "<p title=\"Quality gates are only shown if task setting 'Quality gates options' is set accordingly\">" +
        "<span class=\"aui-icon aui-icon-help\"></span>&nbsp;Ignoring Quality gate(s)</p>") +
      row(s"$H?id=old", "Old", Passed) + row(s"$H?id=a%3Ab", "a:b", "") + "</tbody></table>") && out.split("<tr>").length == 7, out)
  }

  @Test def emptyOrErrorBox(): Unit = {
    // With no visit URL in any job, the panel renders nothing at all.
    assertEquals("", html(Map(), Map(SonarHostUrl -> H)))
    // %zz is not a valid percent escape. The panel then shows an error box whose message has its
    // quotes HTML-escaped.
    val malformed = html(Map(SonarVisitUrl -> s"$H?id=%zz"))
    assertTrue(malformed.startsWith(Head + "<p>Unable to find Sonar analysis results:") &&
      malformed.contains("&quot;zz&quot;") && !malformed.contains("\"zz\""), malformed)
  }
}
