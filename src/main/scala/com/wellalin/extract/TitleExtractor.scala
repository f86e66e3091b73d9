package com.wellalin.extract

import com.wellalin.util.TextUtil

/**
 * Takes the site name off a raw page title.
 */
class TitleExtractor {
  // _ and | split anywhere; dashes, colons and » only with a space on each side.
  val SEPARATORS = """[_|]|\s[-–—:»]\s"""

  def extract(rawTitle: String): String = {
    val pieces = rawTitle.split(SEPARATORS, -1)
    // maxBy keeps the first piece on a tie
    pieces.maxBy(TextUtil.countNumWords).trim
  }
}
