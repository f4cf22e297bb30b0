package com.zenrolix.vinestride

/** Daily step total as read for display, with the distance in km if known;
 *  [source] says where the values came from. */
data class DayTotal(val steps: Long, val km: Double?, val source: StepSource)
