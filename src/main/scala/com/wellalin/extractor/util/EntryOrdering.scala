package com.wellalin.extractor.util

/**
 * Orders entries by key, turned round: the greatest entry has the lowest key, so a
 * PriorityQueue dequeues the lowest key first.
 */
class EntryOrdering[K,V]()(implicit kord: Ordering[K]) extends Ordering[Entry[K,V]] {
  def compare(x: Entry[K,V], y: Entry[K,V]) = kord.compare(y.key, x.key)
}
