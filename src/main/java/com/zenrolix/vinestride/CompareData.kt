package com.zenrolix.vinestride

/** The comparison's dataset: one [unit] plus the members' series curves. */
data class CompareData(val unit: String, val series: List<MemberSeries>)
