/*
 * Tests BitbucketClient paging. getFilePathsFromResponse returns Left for a non-last page that
 * lacks nextPageStart. When that happens mid-way, findChangedFiles returns an empty list for the
 * whole pull request instead of the pages read so far.
 */
package ch.callavan.bamboo.sonar4bamboo.bitbucket

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host.{HostApplicationLink, HostApplicationLinkService}
import standin.http.Http

/** Paging through a pull request's changes, and giving up when a page has no next start. */
class BitbucketClientTest {
  /**
   * One change entry per page. `next` is spliced in raw after isLastPage, so callers must start it
   * with a comma.
   */
  private def page(isLast: Boolean, next: String = "") =
    s"""{"values": [{"path": {"toString": "src/A.java"}}], "isLastPage": $isLast$next}"""

  @Test def aPageThatIsNotTheLastNeedsANextStart(): Unit =
    assertEquals(Left(()), BitbucketClient.getFilePathsFromResponse(page(false)))

  @Test def findChangedFilesDropsEverythingWhenPagingBreaks(): Unit = {
    val server = Http.start(0) { exchange =>
      val start0 = exchange.getRequestURI.getQuery.contains("start=0")
      // The start=0 request points on to start 1. Every later page is non-last without a next
      // start, which breaks the paging.
      Http.respond(exchange, 200, "application/json", if (start0) page(false, """, "nextPageStart": 1""") else page(false))
    }
    try {
      val link = new HostApplicationLink("bitbucket", Http.url(server), false)
      val client = new BitbucketClient(new HostApplicationLinkService(java.util.List.of(link)))
      // Nil, even though the first page already yielded src/A.java.
      assertEquals(Nil, client.findChangedFiles("bitbucket", PullRequest("PROJ", "shop", 1, "feature/x", "develop")))
    } finally server.stop(0)
  }
}
