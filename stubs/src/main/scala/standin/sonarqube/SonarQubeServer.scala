// Replaces a SonarQube server: an in-memory Web API on loopback with the endpoints the plug-in and
// the scanner stand-in call (server version, report submission, task status, quality gate status,
// project links).
package standin.sonarqube

import com.sun.net.httpserver.HttpExchange
import org.json.{JSONArray, JSONObject}
import standin.http.Http

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import scala.collection.mutable
import scala.util.Try

/**
 * The quality gate has one condition: ncloc must not exceed maxNcloc. With a token, every call but
 * /api/server/version needs HTTP Basic auth with the token as user and an empty password.
 */
final class SonarQubeServer private (port: Int, version: String, token: Option[String], maxNcloc: Int) {

  private case class Analysis(taskId: String, analysisId: String, ncloc: Int, processed: Boolean)
  private case class Link(id: String, projectKey: String, name: String, url: String)

  // All guarded by this.
  private val projects = mutable.LinkedHashMap[String, String]() // key -> name
  private val analyses = mutable.ArrayBuffer[Analysis]()
  private val links = mutable.ArrayBuffer[Link]()
  private var lastId = 0
  private var lastLinkId = 0

  private val server = Http.start(port)(handle)

  val url: String = Http.url(server)

  def stop(): Unit = server.stop(0)

  def projectKeys: Seq[String] = synchronized(projects.keys.toSeq)

  /** (name, url) of each link of the project, in creation order. */
  def projectLinks(projectKey: String): Seq[(String, String)] = synchronized {
    links.filter(_.projectKey == projectKey).map(l => (l.name, l.url)).toSeq
  }

  private def handle(exchange: HttpExchange): Unit = {
    val path = exchange.getRequestURI.getPath
    val (status, answer) = (exchange.getRequestMethod, path) match {
      case ("GET", "/api/server/version") => (200, version)
      case _ if !authorised(exchange) => error(401, "Not authorized")
      case ("POST", "/api/ce/submit") => submit(Http.params(exchange))
      case ("GET", "/api/ce/task") => task(Http.query(exchange))
      case ("GET", "/api/qualitygates/project_status") => projectStatus(Http.query(exchange))
      case ("GET", "/api/project_links/search") => searchLinks(Http.query(exchange))
      case ("POST", "/api/project_links/create") => createLink(Http.params(exchange))
      case ("POST", "/api/project_links/delete") => deleteLink(Http.params(exchange))
      case (method, _) => error(404, s"Unknown url : $method $path")
    }
    val contentType = if (answer.isInstanceOf[JSONObject]) "application/json" else "text/plain"
    Http.respond(exchange, status, contentType, answer.toString)
  }

  private def authorised(exchange: HttpExchange): Boolean = token.forall { expected =>
    Option(exchange.getRequestHeaders.getFirst("Authorization"))
      .filter(_.startsWith("Basic "))
      .flatMap(header => Try(new String(Base64.getDecoder.decode(header.drop(6).trim), UTF_8)).toOption)
      .contains(s"$expected:")
  }

  private def error(status: Int, message: String): (Int, JSONObject) =
    (status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("msg", message))))

  private def nextId(prefix: String): String = {
    lastId += 1
    f"$prefix$lastId%08d"
  }

  private def submit(params: Map[String, String]): (Int, Any) = synchronized {
    // SonarQube takes the analysis report as a multipart file upload to this endpoint; this stub
    // reads no report and instead takes the line count from an ncloc query or form parameter,
    // using 0 when it is absent.
    val ncloc = params.get("ncloc").filter(_.nonEmpty)
    params.get("projectKey").filter(_.nonEmpty) match {
      case None => error(400, "The 'projectKey' parameter is missing")
      case Some(_) if ncloc.exists(_.toIntOption.isEmpty) => error(400, "The 'ncloc' parameter must be an integer")
      case Some(key) =>
        projects(key) = params.get("projectName").filter(_.nonEmpty).orElse(projects.get(key)).getOrElse(key)
        val analysis = Analysis(nextId("AX"), nextId("AY"), ncloc.fold(0)(_.toInt), processed = false)
        analyses += analysis
        (200, new JSONObject().put("taskId", analysis.taskId))
    }
  }

  /** A task is IN_PROGRESS the first time it is asked for and SUCCESS afterwards. */
  private def task(params: Map[String, String]): (Int, Any) = synchronized {
    val id = params.getOrElse("id", "")
    analyses.indexWhere(_.taskId == id) match {
      case -1 => error(404, s"No activity found for task '$id'")
      case i =>
        val a = analyses(i)
        analyses(i) = a.copy(processed = true)
        val json = new JSONObject()
          .put("status", if (a.processed) "SUCCESS" else "IN_PROGRESS")
          .put("analysisId", a.analysisId)
        (200, new JSONObject().put("task", json))
    }
  }

  /** The quality gate of one analysis: ERROR when its ncloc is above maxNcloc. */
  private def projectStatus(params: Map[String, String]): (Int, Any) = synchronized {
    val id = params.getOrElse("analysisId", "")
    analyses.find(_.analysisId == id) match {
      case None => error(404, s"No analysis found for id '$id'")
      case Some(a) =>
        val status = if (a.ncloc > maxNcloc) "ERROR" else "OK"
        val condition = new JSONObject()
          .put("status", status)
          .put("metricKey", "ncloc")
          .put("comparator", "GT")
          .put("errorThreshold", maxNcloc.toString)
          .put("actualValue", a.ncloc.toString)
        val projectStatus = new JSONObject().put("status", status).put("conditions", new JSONArray().put(condition))
        (200, new JSONObject().put("projectStatus", projectStatus))
    }
  }

  /**
   * This stub puts only id and name in each link, while SonarQube's create and search answers also
   * carry the link's url.
   */
  private def linkJson(link: Link): JSONObject =
    new JSONObject().put("id", link.id).put("name", link.name)

  private def searchLinks(params: Map[String, String]): (Int, Any) = synchronized {
    val key = params.getOrElse("projectKey", "")
    if (!projects.contains(key)) error(404, s"Project key '$key' not found")
    else {
      val found = new JSONArray()
      links.filter(_.projectKey == key).foreach(link => found.put(linkJson(link)))
      (200, new JSONObject().put("links", found))
    }
  }

  private def createLink(params: Map[String, String]): (Int, Any) = synchronized {
    val key = params.getOrElse("projectKey", "")
    (params.get("name").filter(_.nonEmpty), params.get("url").filter(_.nonEmpty)) match {
      case _ if !projects.contains(key) => error(404, s"Project key '$key' not found")
      case (Some(name), Some(url)) =>
        lastLinkId += 1
        val link = Link(lastLinkId.toString, key, name, url)
        links += link
        (200, new JSONObject().put("link", linkJson(link)))
      case _ => error(400, "The 'name' and 'url' parameters are missing")
    }
  }

  private def deleteLink(params: Map[String, String]): (Int, Any) = synchronized {
    val id = params.getOrElse("id", "")
    links.indexWhere(_.id == id) match {
      case -1 => error(404, s"Link with id '$id' not found")
      case i =>
        links.remove(i)
        (204, "")
    }
  }
}

object SonarQubeServer {

  /** Starts on 127.0.0.1:port (0 = any free port). */
  def start(port: Int, version: String, token: Option[String], maxNcloc: Int): SonarQubeServer =
    new SonarQubeServer(port, version, token, maxNcloc)
}
