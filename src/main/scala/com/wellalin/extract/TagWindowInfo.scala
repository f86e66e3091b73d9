/*
 * Pairs a jsoup Element with an Int word count and two Double counts, nTitleWords and nAncorWords.
 */
package com.wellalin.extract
import org.jsoup.nodes.Element

case class TagWindowInfo(node: Element, nWords: Int, nTitleWords: Double, nAncorWords: Double) {}
