/*
 * A keyed, labelled run of days whose end is inclusive, so 7 days from the 1st ends on the 7th.
 */
package com.zenrolix.vinestride

import java.time.LocalDate

data class Bucket(val key: String, val start: LocalDate, val label: String, val long: String, val days: Int) {
    val end: LocalDate get() = start.plusDays(days - 1L)
}
