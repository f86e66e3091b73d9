package com.wellalin.httpext

import java.nio.charset.Charset
import scala.collection.mutable.DefaultEntry

/**
 * Sums weighted votes for charsets and answers the one with the highest sum.
 */
class MultiCharsetDetector extends DoubleHashMap[String] {
  protected def createNewEntry[B](key: String, value: B) = new DefaultEntry(key, value.asInstanceOf[Double])

  def addCharset(name: String) {
    addCharset(name, 1.0)
  }

  /**
   * Names that are null or not supported are ignored; the others are folded to Java's canonical name.
   */
  def addCharset(name: String, weight: Double) {
    val charset = try Charset.forName(name).name catch {
      case e: IllegalArgumentException => null
    }
    if (charset != null) adjustOrPut(charset, weight, weight)
  }

  def getCharset(): String = {
    if (entriesIterator.isEmpty) "UTF-8" else entriesIterator.maxBy(_.value).key
  }
}
