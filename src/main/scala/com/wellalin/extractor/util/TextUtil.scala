package com.wellalin.extractor.util

import java.util.regex.Pattern

import org.jsoup.Jsoup
import org.jsoup.nodes.Node
import org.jsoup.safety.Whitelist

object TextUtil {
  val tagPat = Pattern.compile("<[^>]+>")
  
  val textLabel = List("p","pre").toSet
  
  /**
   * ratio of word count to tag count of a line, used to judge whether it is a text line
   */
  def getTagRatio(line:String):Double = {
    val matcher = tagPat.matcher(line)
    var count = 0.0
    
    while(matcher.find) 
      count += 1
    
    // No tags counts as one, avoiding division by zero; the ratio is then the plain word count.
    if(count == 0) count = 1
    
    com.wellalin.util.TextUtil.countNumWords(line.replaceAll("<[^>]+>", "").trim) / count
  }
  
  def isTextLabel(label:String) = textLabel.contains(label)
  
  /**
   * clean nodes such as script, style
   */
  def cleanNode(node: Node) {
    var i = 0
    // Size is reread each pass, and i advances only when nothing was removed, since removal shifts
    // later children left.
    while (i < node.childNodes.size) {
      val child = node.childNode(i)
      if (child.nodeName.equals("script") || child.nodeName.equals("style")) 
        child.remove
      else {
        cleanNode(child)
        i += 1
      }
    }
  }
  
  /**
   * Clean html with white list remains.
   */
  def cleanHtml(html: String) = {
    val whiteList = Whitelist.basic
    Jsoup.clean(html.replaceAll("<!--.*?-->*",""), whiteList)
  }
}
