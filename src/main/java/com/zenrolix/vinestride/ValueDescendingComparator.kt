package com.zenrolix.vinestride

/** Rank order for chart lines: [idx]'s value descending — nulls sort last via [compareValues]. */
class ValueDescendingComparator(private val idx: Int) : Comparator<Line> {
  /**
   * Arguments are swapped for descending order, and compareValues ranks null lowest, so nulls come
   * last.
   */
  override fun compare(o1: Line, o2: Line): Int = compareValues(o2.values[idx], o1.values[idx])
}
