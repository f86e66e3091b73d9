/*
 * Puts six entries into a TopQueue of capacity 4 and expects the three keys of 10 first, in any
 * order, and 6 last.
 */
package com.wellalin.extractor.util

import org.junit.Assert._
import org.junit.Test

class TopQueueTest {
  @Test def keepsTheHighestKeys() {
    val pq = new TopQueue[Double, Int](4)
    for ((k, v) <- List((1, 1), (10, 10), (10, 11), (10, 12), (3, 3), (6, 6))) pq.put(k, v)
    assertEquals(4, pq.size)
    assertEquals(Set(10, 11, 12), pq.toValues.take(3).toSet)
    assertEquals(6, pq.toValues.last)
  }
}
