package ch.callavan.bamboo.sonar4bamboo.bitbucket

import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.applinks.api._
import com.atlassian.applinks.api.application.stash.StashApplicationType
import com.atlassian.sal.api.net.{Request, Response, ResponseStatusException, ReturningResponseHandler}
import org.json.JSONObject

import scala.annotation.nowarn
import scala.collection.mutable
import scala.jdk.CollectionConverters._

object BitbucketClient {

  def getPullRequestsFromResponse(response: String, projectKey: String, repoSlug: String): Iterable[PullRequest] = {
    val jsonResponse = new JSONObject(response)
    val values = jsonResponse.getJSONArray("values")
    for (i <- 0 until values.length()) yield {
      val id = values.getJSONObject(i).getLong("id")
      val latestCommit = values.getJSONObject(i).getJSONObject("fromRef")
        .getString("latestCommit")
      val sourceBranch = values.getJSONObject(i).getJSONObject("fromRef")
        .getString("displayId")
      val targetBranch = values.getJSONObject(i).getJSONObject("toRef")
        .getString("displayId")
      PullRequest(projectKey, repoSlug, id, sourceBranch, targetBranch, latestCommit)
    }
  }

  /**
   * Right holds the page's paths, whether it is the last page, and the next start offset.
   */
  def getFilePathsFromResponse(response: String): Either[Unit, (List[Path], Boolean, Int)] = {
    val jsonResponse = new JSONObject(response)
    val values = jsonResponse.getJSONArray("values")
    val paths = for (i <- 0 until values.length()) yield Path(values.getJSONObject(i)
      .getJSONObject("path").getString("toString"))
    val isLastPage = jsonResponse.getBoolean("isLastPage")
    if(!isLastPage) {
      // Not the last page but no start for the next one: paging cannot go on, so Left tells the
      // caller to give up on the diff.
      if(jsonResponse.isNull("nextPageStart")) {
        Left(())
      } else {
        Right((paths.toList, isLastPage, jsonResponse.getInt("nextPageStart")))
      }
    } else {
      // On the last page the next start is unused, so 0 is just a placeholder.
      Right((paths.toList, isLastPage, 0))
    }

  }
}

class BitbucketClient(applicationLinkService: ApplicationLinkService) extends Logging {

  /**
    * find all pull requests where the source branch matches the branch name of the build
    * (calls one REST method of Bitbucket)
    *
    * @param  applicationLinkId id of the application link to Bitbucket
    * @param repoSlug url friendly version of repository name
    * @param projectKey key of the project this repository belongs to
    * @param stashBranch source branch of the current build without the refs/heads/ prefix, e.g. feature/my-feature-branch
    * @param latestCommit latest commit in branch; will only return pull requests for a build when this is the last commit
    * @return List of pull requests for the current branch of the stash repository
    */
  def findPullRequests(applicationLinkId: String, repoSlug: String, projectKey: String, stashBranch: String,
                       latestCommit: String): Seq[PullRequest] = {
    val applicationLink = getBitbucketApplicationLink(applicationLinkId)
    val url = s"rest/api/1.0/projects/$projectKey/repos/$repoSlug/pull-requests?" +
      s"at=refs/heads/$stashBranch&direction=outgoing&limit=999"
    val response = doGet(url, applicationLink)
    val pullRequests = BitbucketClient.getPullRequestsFromResponse(response, projectKey, repoSlug)
    // Keeps only pull requests whose source head is exactly the built commit, so a build of an
    // older commit on the branch yields an empty list.
    pullRequests.filter(_.latestCommit == latestCommit).toSeq
  }

  /**
    * checks the primary application link and credentials for the REST call in advance
    */
  def checkBitbucketConnection(): Unit = {
    val applicationLink =
      // Wraps the lookup in Option so a missing primary link becomes an IllegalStateException.
      Option(applicationLinkService.getPrimaryApplicationLink(classOf[StashApplicationType]))
        .getOrElse {
          throw new IllegalStateException(s"No Bitbucket Server application link found")
        }

    val url = "rest/api/1.0/projects?limit=1"

    // The body is ignored; the call only serves to throw if the link, credentials or response
    // status fail.
    doGet(url, applicationLink)
  }

  /**
   * find all files in a pull requests
   *
   * @param applicationLinkId id of the application link to Bitbucket
   * @param pullRequest the pull request to be analyzed
   * @return list of file names with path
   */
  def findChangedFiles(applicationLinkId: String, pullRequest: PullRequest): List[Path] = {
    val applicationLink = getBitbucketApplicationLink(applicationLinkId)
    val changedFiles = mutable.ListBuffer[Path]()
    var isLastPage = false
    var nextPageStart = 0
    // Pages of up to 999 changes are fetched until the response says isLastPage; each request
    // starts at the offset the previous page returned.
    while(!isLastPage) {
      val url = s"rest/api/1.0/projects/${pullRequest.projectKey}/repos/${pullRequest.repoSlug}/" +
        s"pull-requests/${pullRequest.id}/changes?limit=999&start=${nextPageStart}"
      val response = doGet(url, applicationLink)
      BitbucketClient.getFilePathsFromResponse(response) match {
        case Right((paths, isLastPageResponse, nextPage)) => {
          isLastPage = isLastPageResponse
          nextPageStart = nextPage
          changedFiles ++= paths
        }
        // The empty list drops any pages already gathered and signals the caller to run a full
        // analysis instead.
        case Left(_) => {
          debug(s"Limit of diff size is reached, will do a full analysis")
          // if limit is reached, fall back to full analysis
          return List()
        }
      }
    }
    debug(s"Found files in the diff of pull request ${pullRequest.id}: ${changedFiles.map(_.path).mkString(",")}")
    changedFiles.toList
  }

  @nowarn
  private def getBitbucketApplicationLink(applicationLinkId: String): ApplicationLink = {
    applicationLinkService.getApplicationLinks(classOf[StashApplicationType])
      .asScala.find(link => link.getId.get == applicationLinkId)
      .getOrElse {
        throw new IllegalStateException(s"No Bitbucket application link found for $applicationLinkId")
      }
  }

  private def doGet(url: String, applicationLink: ApplicationLink): String = {
    debug(s"GET request to $url")
    val requestFactory = applicationLink.createAuthenticatedRequestFactory()
    val request = requestFactory.createRequest(Request.MethodType.GET, url)
    // 3 * 60 * 1000 = 180000 ms, used for both the connect and the socket timeout.
    request.setConnectionTimeout(3 * 60 * 1000) //  3 minutes timeout
    request.setSoTimeout(3 * 60 * 1000)
    request.executeAndReturn(new ReturningResponseHandler[Response, String] {
      override def handle(response: Response): String = {
        val responseBody = response.getResponseBodyAsString
        debug(s"Got response: $responseBody with status code ${response.getStatusCode}, successful: ${response.isSuccessful}")
        if (response.isSuccessful) {
          responseBody
        } else {
          // Any unsuccessful status becomes an exception that carries the status text and the
          // body.
          throw new ResponseStatusException(response.getStatusText + ": " + responseBody, response)
        }
      }
    })
  }

}
