/*
 * Extracts the main text of two pages by contrasting them. Both bodies are cleaned and re-parsed,
 * top-level children found in both are dropped as shared content, and each remaining body is split
 * into runs of consecutive children with the same node flag. The run with the highest tag ratio
 * above TAG_RATIO_THRE supplies the snippets, one text string per element. removeSameNode must run
 * before getSnippets, and getSnippets needs at least one child because it reads child(0)
 * unconditionally.
 */
package com.wellalin.extract

import org.jsoup.Jsoup
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer
import com.wellalin.extractor.util.TextUtil

/**
 * Content extractor based on tag ratios.
 * 
 * The ratios are computed over blocks of the DOM tree instead of 
 * parsing the HTML string. 
 */ 
object ContentExtractor {
  
  /**
   * Tag ratio threshold for a qualified block
   */
  val TAG_RATIO_THRE = 3.0
  
  /**
   * The raw elements are cleaned in place. The result always has two entries: the snippets of the
   * first body, then those of the second.
   */
  def extractContent(rawBody1: org.jsoup.nodes.Element, rawBody2: org.jsoup.nodes.Element): List[List[String]] = {
    ExtractUtil.cleanup(rawBody1)
    ExtractUtil.cleanup(rawBody2)
    TextUtil.cleanNode(rawBody1)
    TextUtil.cleanNode(rawBody2)
    
    val body1 = Jsoup.parse(TextUtil.cleanHtml(rawBody1.outerHtml)).body
    val body2 = Jsoup.parse(TextUtil.cleanHtml(rawBody2.outerHtml)).body
    // Shared children are removed from the freshly parsed copies, not from the raw inputs.
    removeSameNode(body1, body2, 0)

    val m = body1.children.size
    val n = body2.children.size
    
    // both of them should have at least one child left
    if (m == 0 || n == 0) 
      // Without this guard, getSnippets would fail on child(0) of an empty body.
      List(List(), List())
    else
      List(getSnippets(body1), getSnippets(body2))
  }
  
  def getSnippets(ele: org.jsoup.nodes.Element): List[String] = {
    val blockList = ListBuffer[String]()
    val resList = ListBuffer[List[String]]()
    
    // preFlag comes from the first child even if that child is skipped later, so the first block
    // flushed may be empty.
    var preFlag = getNodeFlag(ele.child(0));
    var nodeBuffer = ListBuffer[org.jsoup.nodes.Element]()
    for (i <- 0 until ele.children.size) {
      val curChild = ele.child(i)
      if (0 != TextUtil.getTagRatio(curChild.toString) && !isHyperLinkNode(curChild)) {
        val curFlag = getNodeFlag(curChild)
        // A flag change closes the current run. Its HTML goes to blockList for scoring and its
        // per-node text goes to resList, which keeps the two lists index-aligned.
        if (curFlag != preFlag) {
          preFlag = curFlag
          blockList += nodeBuffer.foldLeft(new StringBuffer()){(buffer, node) => 
            buffer.append(node.toString)
          }.toString
          resList += nodeBuffer.foldLeft(ListBuffer[String]()){(buffer, node) =>
            buffer += node.text.replaceAll("<[^>]+>", "")
            buffer
          }.toList 
          nodeBuffer = ListBuffer[org.jsoup.nodes.Element]()
        }
        nodeBuffer += curChild
      }
    }
    // The last run is flushed after the loop, since no flag change follows it.
    blockList += nodeBuffer.foldLeft(new StringBuffer()){(buffer, node) =>
      buffer.append(node.toString) 
    }.toString
    resList += nodeBuffer.foldLeft(ListBuffer[String]()){(buffer, node) =>
      buffer += node.text.replaceAll("<[^>]+>", "")
      buffer
    }.toList
    
    // calculate TR(Si)
    val tagRatios = getTagRatioArr(blockList.toList)
    
    var snippets = List[String]()
    var maxTagRatio = 0.0
    for (i <- 0 until tagRatios.size) {
      // The strict comparison keeps the earliest block on ties, and a block must exceed 0.0 to be
      // chosen at all.
      if (tagRatios(i) > maxTagRatio) {
        snippets = resList(i)
        maxTagRatio = tagRatios(i)
      }
    }
    
    if (maxTagRatio > TAG_RATIO_THRE) snippets else List()
  }
  
  /**
   * Hyperlink node will not be considered to be in snippets
   */
  def isHyperLinkNode(ele: org.jsoup.nodes.Element): Boolean = {
    // Only anchors carrying an href key count, so an anchor without href stays in the content.
    if (ele.tagName.trim != "a") return false
    for (attr <- ele.attributes.asScala) {
      if (attr.getKey.trim == "href")
        return true
    }
    return false
  }
  
  def getTagRatioArr(splits: List[String]): Array[Double] = {
    val trArr = ArrayBuffer[Double]()
    
    for (line <- splits) {
      trArr += TextUtil.getTagRatio(line)
    }
    trArr.toArray
  }
  
  def getNodeFlag(ele: org.jsoup.nodes.Element) = {
    // Only attribute keys enter the flag, not their values: <div class="x" id="y"> gives
    // "classiddiv".
    ele.attributes.asScala.foldLeft(new StringBuffer()) {(buffer, attr) =>
      buffer.append(attr.getKey)
    }.toString.concat(if (TextUtil.isTextLabel(ele.tagName)) "p" else ele.tagName.trim)
  }
  
  /**
   * 除去两个dom树中相同的次级子树
   * 
   * @param ele1
   * @param ele2
   * @param level
   */
  def removeSameNode(ele1: org.jsoup.nodes.Element, ele2: org.jsoup.nodes.Element, level: Int) {
    val m = ele1.children.size
    val n = ele2.children.size
    val tree1removeChild = new scala.collection.mutable.HashSet[Int]()
    val tree2removeChild = new scala.collection.mutable.HashSet[Int]()
    for (i <- 0 until m; j <- 0 until n) {
      val t1Subtreei = ele1.children.get(i)
      val t2Subtreej = ele2.children.get(j)
      
      // The indices go into sets, so a child matching several children on the other side is still
      // removed only once.
      if (isIdentical(t1Subtreei, t2Subtreej)) {
        // Matching structure is not enough; the serialized strings must also have equal length.
        if (t1Subtreei.toString.size == t2Subtreej.toString.size) {
          tree1removeChild.add(i)
          tree2removeChild.add(j)
        }
      }
    }
    
    // remove same sub-tree
    // NOTE: we need to sort the remove list to ascending order first!!
    var counter = 0
    // Each removal shifts later children left by one, so each sorted index is reduced by the
    // number already removed. For {1, 3}, child(1) goes first, then child(2), which was originally
    // at index 3.
    tree1removeChild.toList.sortWith(_ < _).foreach{ cursor =>
      ele1.child(cursor - counter).remove
      counter += 1
    }
    counter = 0
    tree2removeChild.toList.sortWith(_ < _).foreach{ cursor =>
      ele2.child(cursor - counter).remove
      counter += 1
    }
  }
  
  /**
   * Two elements match when their flags agree and their children match pairwise in order,
   * recursively. Text and attribute values are never compared.
   */
  def isIdentical(ele1: org.jsoup.nodes.Element, ele2: org.jsoup.nodes.Element): Boolean = {
    if (!getNodeFlag(ele1).equals(getNodeFlag(ele2))) 
      false
    else if (ele1.children.size != ele2.children.size) 
      false
    else {
      val size = ele1.children.size
      for (i <- 0 until size) {
        if (!isIdentical(ele1.children.get(i), ele2.children.get(i))) {
          return false
        }
      }
      
      true
    }
  }
}
