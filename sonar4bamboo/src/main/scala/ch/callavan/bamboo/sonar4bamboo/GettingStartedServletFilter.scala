package ch.callavan.bamboo.sonar4bamboo

import javax.servlet._
import javax.servlet.http.HttpServletResponse

/**
 * Filter that redirects every request to the URL given in the
 * "documentationUrl" init parameter.
 */
class GettingStartedServletFilter extends Filter {

  var filterConfig: FilterConfig = null

  override def init(config: FilterConfig): Unit = {
    this.filterConfig = config
  }

  /**
   * The chain is never invoked, so every request ends in a redirect and never reaches the target
   * resource.
   */
  override def doFilter(request: ServletRequest, response: ServletResponse, filterChain: FilterChain): Unit = {
    val documentationUrl = filterConfig.getInitParameter("documentationUrl")
    response.asInstanceOf[HttpServletResponse].sendRedirect(documentationUrl)
  }

  override def destroy(): Unit = {}
}
