package ch.callavan.bamboo.sonar4bamboo.bitbucket

import java.net.{InetAddress, InetSocketAddress}

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host.{HostApplicationLink, HostApplicationLinkService}

/** Paging through a pull request's changes, and giving up when a page has no next start. */
class BitbucketClientTest {
  private def page(isLast: Boolean, next: String = "") =
    s"""{"values": [{"path": {"toString": "src/A.java"}}], "isLastPage": $isLast$next}"""

  @Test def aPageThatIsNotTheLastNeedsANextStart(): Unit =
    assertEquals(Left(()), BitbucketClient.getFilePathsFromResponse(page(false)))

  @Test def findChangedFilesDropsEverythingWhenPagingBreaks(): Unit = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/", exchange => {
      val body = (if (exchange.getRequestURI.getQuery.contains("start=0")) page(false, """, "nextPageStart": 1""") else page(false)).getBytes
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try {
      val link = new HostApplicationLink("bitbucket", s"http://127.0.0.1:${server.getAddress.getPort}", false)
      val client = new BitbucketClient(new HostApplicationLinkService(java.util.List.of(link)))
      assertEquals(Nil, client.findChangedFiles("bitbucket", PullRequest("PROJ", "shop", 1, "feature/x", "develop")))
    } finally server.stop(0)
  }
}
