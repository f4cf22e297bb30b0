package com.zenrolix.vinestride

/** The group's steps this week against its seven-day target. */
data class GroupWeek(val steps: Long, val target: Long)
