// Stand-in for the outside suffix tree that HtmlExtractor uses: a plain scan over the indexed
// strings with only the members the project calls.
package com.abahgat.suffixtree

import scala.collection.mutable.ListBuffer
import scala.collection.JavaConverters._

class GeneralizedSuffixTree {
  private val keys = ListBuffer[String]()

  def put(key: String) {
    keys += key
  }

  /**
   * The longest pieces of text found in an indexed string, taken from the left; a position where
   * not even one character is found is skipped.
   */
  def searchMax(text: String): java.util.Collection[String] = {
    val found = ListBuffer[String]()
    var i = 0
    while (i < text.length) {
      var end = i
      while (end < text.length && keys.exists(_.contains(text.substring(i, end + 1)))) end += 1
      if (end > i) {
        found += text.substring(i, end)
        i = end
      } else i += 1
    }
    found.asJava
  }
}
