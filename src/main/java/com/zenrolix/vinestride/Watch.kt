/*
 * Holds a time, date text, a total and hour-keyed totals, each defaulting to zero or empty.
 */
package com.zenrolix.vinestride

data class Watch(val at: Long = 0, val date: String = "", val total: Long = 0, val hours: Map<String, Long> = emptyMap())
