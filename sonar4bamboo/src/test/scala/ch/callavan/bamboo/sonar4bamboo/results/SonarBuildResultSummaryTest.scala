/*
 * Round-trips visit URLs and quality gates through SonarBuildResultSummary's string form. It also
 * checks that parsing skips malformed entries rather than failing.
 */
package ch.callavan.bamboo.sonar4bamboo.results

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QualityGateStatus
import org.junit.jupiter.api._, Assertions._
import SonarBuildResultSummary._

class SonarBuildResultSummaryTest {

  @Test def roundTripDropsBadEntries(): Unit = {
    // The URL carries a percent escape and parentheses, and the second entry has an empty URL;
    // both must survive the round trip.
    val urls = List(TaskResultVisitUrl(1, "http://h/?id=a%3Ab(y)"), TaskResultVisitUrl(22, ""))
    assertEquals(urls, fromTaskResultVisitUrls(toTaskResultVisitUrls(urls.toArray)).toList)
    val ok = QualityGateStatus("SUCCESS", "", "", "k")
    val gates = List(TaskResultQualityGates(2, Nil),
      TaskResultQualityGates(1, List(QualityGateStatus("ERROR", "a,b|c¦d;e)f\ng", "Shop (web)", "shop:web"), ok)))
    assertEquals(gates, fromTaskResultQualityGates(toTaskResultQualityGates(gates.toArray)).toList)

    // An empty id, a non-entry chunk and a 20-digit id are each skipped, leaving only entry 3.
    assertEquals(List(TaskResultVisitUrl(3, "u")),
      fromTaskResultVisitUrls("TaskResultVisitUrl(,x)|junk|TaskResultVisitUrl(99999999999999999999,x)|TaskResultVisitUrl(3,u)").toList)
    // The entry with an empty id is dropped. In entry 4 only the malformed status is dropped and
    // the valid one kept.
    assertEquals(List(TaskResultQualityGates(4, List(ok))),
      fromTaskResultQualityGates(s"TaskResultQualityGates(,$ok)|TaskResultQualityGates(4,QualityGateStatus(a;b)¦$ok)").toList)
  }
}
