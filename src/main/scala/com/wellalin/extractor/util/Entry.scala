/*
 * Pairs a key with a value as one immutable record.
 */
package com.wellalin.extractor.util

case class Entry[K,V](key:K, value:V)
