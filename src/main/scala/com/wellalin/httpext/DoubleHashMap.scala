package com.wellalin.httpext

import scala.collection.mutable.{ DefaultEntry, HashTable }

trait DoubleHashMap[A] extends HashTable[A, DefaultEntry[A, Double]] {
  /**
   * Increase stored value by incr and return the previous value,
   * or put value if the key is absent and return 0
   */
  def adjustOrPut(key: A, incr: Double, value: Double) = {
    val e = findEntry(key)
    // An absent key stores value, not incr, and reports a previous value of 0.
    if (e == null) {
      addEntry(new DefaultEntry(key, value))
      0
    } else {
      val old = e.value
      e.value += incr
      old
    }
  }
}
