/*
 * Holds at most len entries, dropping the one ord ranks highest whenever a put overflows; toValues
 * lists the surviving values by descending key.
 */
package com.wellalin.extractor.util

import scala.collection.mutable.PriorityQueue

/**
 * Queue for keep top elements.
 */
class TopQueue[K,V](len:Int)(implicit val kord: Ordering[K]) {
  val ord = new EntryOrdering[K,V]()(kord)
  val pq = new PriorityQueue[Entry[K,V]]()(ord)
  
  def put(key:K, value:V) {
    pq += Entry(key, value)
    if(pq.size > len) 
      pq.dequeue
  }
  
  /**
   * Iterating a priority queue gives no sorted order, hence the explicit sort.
   */
  def toValues:List[V] = pq.toList.sortBy(_.key)(kord.reverse).map(_.value)
  
  def size = pq.size
}

object TopQueue {
  def main(args: Array[String]) {
    //test queue
    val pq = new TopQueue[Double,Int](4)
    pq.put(1, 1)
    pq.put(10, 10)
    pq.put(10, 11)
    pq.put(10, 12)
    pq.put(3, 3)
    pq.put(6, 6)
    
    println(pq.toValues)
  }
}
