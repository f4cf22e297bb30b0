package com.zenrolix.vinestride

/** Board rows plus their day lines. */
data class BoardData(val rows: List<GroupWalker>, val lines: Map<Int, DayLine>)
