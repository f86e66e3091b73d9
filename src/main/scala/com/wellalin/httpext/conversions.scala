package com.wellalin.httpext

import dispatch.classic.Request

/**
 * Once imported, these let a `Request` or a URL string call `as_resp`, `as_sc` and `as_image`
 * directly.
 */
object conversions {
  implicit def toHandlerVerbs(req: Request) = new HandlerVerbsExt(req)
  implicit def stringToHandlerVerbs(str: String) = new HandlerVerbsExt(new Request(str))
}
