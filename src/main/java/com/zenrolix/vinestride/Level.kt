package com.zenrolix.vinestride

/** Time levels, each with its API key, display label and noun. */
enum class Level(val api: String, val label: String, val noun: String) {
    /**
     * Declared shortest to longest, so ordinal order runs from finest to coarsest level.
     */
    Hour("hour", "Hour", "hour"),
    Day("day", "Day", "day"),
    Week("week", "Week", "week"),
    Month("month", "Month", "month"),
    Year("year", "Year", "year"),
}
