package com.wellalin.httpext

import dispatch.classic.Request

/**
 * A request for url that asks for gzip, which HandlerVerbsExt.as_resp decompresses.
 */
object req {
  def apply(url: String): Request = new Request(url) <:< Map("Accept-Encoding" -> "gzip")
}
