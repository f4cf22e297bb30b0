/*
 * Holds series points plus their unit, step goal and nullable coverage.
 */
package com.zenrolix.vinestride

data class SeriesData(val unit: String, val goalSteps: Int, val coverage: Coverage?, val points: List<SeriesPoint>)
