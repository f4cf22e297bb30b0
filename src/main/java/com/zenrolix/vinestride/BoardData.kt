package com.zenrolix.vinestride

/** Board rows plus their day lines. */
private data class BoardData(val rows: List<GroupWalker>, val lines: Map<Int, DayLine>)
