package com.wellalin.crawl.core.detect

import scala.collection.JavaConverters._
import com.ibm.icu.text.CharsetMatch

/**
 * ICU4J's content-based detector.
 */
class CharsetDetector extends com.ibm.icu.text.CharsetDetector {
  /**
   * The matches that share the highest confidence.
   */
  def detectTop(): java.util.List[CharsetMatch] = {
    val matches = detectAll().toList
    val top = if (matches.isEmpty) 0 else matches.map(_.getConfidence).max
    matches.filter(_.getConfidence == top).asJava
  }
}
