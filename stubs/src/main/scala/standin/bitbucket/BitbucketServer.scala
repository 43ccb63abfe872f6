// Replaces a Bitbucket Server: the REST endpoints (/rest/api/1.0) the plug-in calls to find a
// branch's pull requests and their changed files, served on loopback from a JSON file.
//
// File format (read again on every request, so it may be edited while the server runs): one JSON
// object whose keys are "PROJECT/repo-slug" and whose values are arrays of pull requests:
//   {
//     "PROJ/repo": [
//       {"id": 1, "fromBranch": "feature/x", "toBranch": "master", "latestCommit": "abc123",
//        "changes": ["src/A.java", "src/B.java"]}
//     ]
//   }
// "id" is a number, "changes" lists paths relative to the repository root. The projects are the
// distinct PROJECT parts of the keys. Project keys and repo slugs are matched ignoring case.
package standin.bitbucket

import com.sun.net.httpserver.HttpExchange
import org.json.{JSONArray, JSONObject}
import standin.http.Http

import java.io.File
import java.nio.file.Files
import scala.jdk.CollectionConverters.*

/** Every paged answer holds at most maxPageSize values, whatever limit the caller asks for. */
final class BitbucketServer private (port: Int, pullRequestsFile: File, maxPageSize: Int) {

  private case class PullRequest(id: Long, fromBranch: String, toBranch: String, latestCommit: String, changes: Seq[String])
  private case class Repo(project: String, slug: String, pullRequests: Seq[PullRequest])

  private val Base = "/rest/api/1.0"
  private val PullRequestsPath = s"$Base/projects/([^/]+)/repos/([^/]+)/pull-requests/?".r
  private val ChangesPath = s"$Base/projects/([^/]+)/repos/([^/]+)/pull-requests/([^/]+)/changes/?".r

  load() // fail at start on a broken file
  private val server = Http.start(port)(handle)

  val url: String = Http.url(server)

  def stop(): Unit = server.stop(0)

  private def load(): Seq[Repo] = {
    val json = new JSONObject(Files.readString(pullRequestsFile.toPath))
    json.keySet.asScala.toSeq.sorted.map { name =>
      val (project, slug) = name.split("/") match {
        case Array(p, r) => (p, r)
        case _ => throw new IllegalArgumentException(s"'$name' in $pullRequestsFile is not PROJECT/repo")
      }
      val array = json.getJSONArray(name)
      val pullRequests = (0 until array.length).map { i =>
        val pr = array.getJSONObject(i)
        val changes = pr.optJSONArray("changes", new JSONArray())
        PullRequest(pr.getLong("id"), pr.getString("fromBranch"), pr.getString("toBranch"),
          pr.getString("latestCommit"), (0 until changes.length).map(changes.getString))
      }
      Repo(project, slug, pullRequests)
    }
  }

  private def handle(exchange: HttpExchange): Unit = {
    val params = Http.query(exchange)
    val path = exchange.getRequestURI.getPath
    val (status, answer) =
      if (exchange.getRequestMethod != "GET") error(405, s"Method ${exchange.getRequestMethod} is not allowed")
      else path match {
        case p if p.stripSuffix("/") == s"$Base/projects" =>
          val keys = load().map(_.project).distinct
          (200, page(keys.map(key => new JSONObject().put("key", key)), params))
        case PullRequestsPath(project, slug) => withRepo(project, slug)(repo => pullRequests(repo, params))
        case ChangesPath(project, slug, id) => withRepo(project, slug)(repo => changes(repo, id, params))
        case _ => error(404, s"No resource at $path")
      }
    Http.json(exchange, status, answer)
  }

  private def error(status: Int, message: String): (Int, JSONObject) =
    (status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message))))

  private def withRepo(project: String, slug: String)(answer: Repo => (Int, JSONObject)): (Int, JSONObject) =
    load().find(r => r.project.equalsIgnoreCase(project) && r.slug.equalsIgnoreCase(slug)) match {
      case Some(repo) => answer(repo)
      case None => error(404, s"Repository $project/$slug does not exist.")
    }

  /** The outgoing pull requests of the source branch `at`. */
  private def pullRequests(repo: Repo, params: Map[String, String]): (Int, JSONObject) = {
    val branch = params.get("at").map(_.stripPrefix("refs/heads/"))
    val selected = repo.pullRequests.filter(pr => branch.forall(_ == pr.fromBranch))
    val values = selected.map { pr =>
      new JSONObject()
        .put("id", pr.id)
        .put("state", "OPEN")
        .put("fromRef", new JSONObject()
          .put("id", s"refs/heads/${pr.fromBranch}")
          .put("displayId", pr.fromBranch)
          .put("latestCommit", pr.latestCommit))
        .put("toRef", new JSONObject().put("id", s"refs/heads/${pr.toBranch}").put("displayId", pr.toBranch))
    }
    (200, page(values, params))
  }

  private def changes(repo: Repo, id: String, params: Map[String, String]): (Int, JSONObject) =
    repo.pullRequests.find(pr => id.toLongOption.contains(pr.id)) match {
      case None => error(404, s"Pull request $id does not exist in ${repo.project}/${repo.slug}.")
      case Some(pr) =>
        (200, page(pr.changes.map(path => new JSONObject().put("path", new JSONObject().put("toString", path))), params))
    }

  /** One page: start (default 0) and limit (default 25) from the query, limit capped at maxPageSize. */
  private def page(all: Seq[JSONObject], params: Map[String, String]): JSONObject = {
    val start = params.get("start").flatMap(_.toIntOption).getOrElse(0).max(0)
    val limit = params.get("limit").flatMap(_.toIntOption).getOrElse(25).min(maxPageSize).max(1)
    val values = all.slice(start, start + limit)
    val isLastPage = start + values.size >= all.size
    val json = new JSONObject()
      .put("isLastPage", isLastPage)
      .put("values", new JSONArray(values.asJava))
    if (!isLastPage) json.put("nextPageStart", start + values.size)
    json
  }
}

object BitbucketServer {

  /** Starts on 127.0.0.1:port (0 = any free port), serving the pull requests of the file. */
  def start(port: Int, pullRequestsFile: File, maxPageSize: Int): BitbucketServer =
    new BitbucketServer(port, pullRequestsFile, maxPageSize)
}
