package com.wellalin.httpext

/**
 * Page result, with html null when the response had no body.
 */
case class Response(val lastRedirectedUri: Option[String], val statusCode: Int, val html: String, val header: Map[String, Set[String]]) {
  /**
   * True only for 200 through 204, so 205 and 206 count as not ok.
   */
  def ok() = statusCode >= 200 && statusCode <= 204
}
