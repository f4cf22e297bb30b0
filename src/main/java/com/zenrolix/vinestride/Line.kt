package com.zenrolix.vinestride

import androidx.compose.ui.graphics.Color

/** One drawable series: a member's colour, values, step counts and start index. */
class Line(
    val index: Int,
    val member: MemberSeries,
    val values: List<Double>,
    val steps: List<Long>,
    val start: Int,
) {
    /**
     * Falls back to burgundy when member.color cannot be parsed, so a bad stored colour still
     * draws.
     */
    val color: Color get() = parseColor(member.color, burgundy)
}
