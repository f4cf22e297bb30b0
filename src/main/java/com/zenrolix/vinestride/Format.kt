package com.zenrolix.vinestride

import androidx.compose.ui.graphics.Color
import java.util.Locale

/** Whole number with thousands separators: 12,345. */
fun fmt(n: Number): String = String.format(Locale.US, "%,d", n.toLong())

/** Kilometres to one decimal: 3.4. */
fun fmtKm(km: Double): String = String.format(Locale.US, "%,.1f", km)

/** A "#RRGGBB" colour, or the fallback when it can't be read. */
fun parseColor(hex: String?, fallback: Color): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (_: Exception) { fallback }

/** Up to two capital initials: "Ana Maria Lopez" gives "AM". */
fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
