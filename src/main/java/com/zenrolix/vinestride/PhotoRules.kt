package com.zenrolix.vinestride

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Size and quality rules for shrinking a picked/shot photo before upload.
 */
object PhotoRules {
    /** Longest-edge cap. */
    const val MAX_SIDE = 512
    const val QUALITY = 80
    /** Upload size cap in bytes. */
    const val MAX_BYTES = 300 * 1024

    /** Compression qualities to try, in order. */
    val qualitySteps = listOf(QUALITY, 60, 40)

    /** Power-of-two decode subsample for this size and long edge, without decoding pixels. */
    fun sampleSize(w: Int, h: Int, maxSide: Int = MAX_SIDE): Int {
        if (w <= 0 || h <= 0) return 1
        var s = 1
        while (max(w, h) / (s * 2) >= maxSide) s *= 2
        return s
    }

    fun scaledSize(w: Int, h: Int, maxSide: Int = MAX_SIDE): Pair<Int, Int> {
        val edge = max(w, h)
        if (edge <= maxSide || w <= 0 || h <= 0) return w to h
        val f = maxSide.toDouble() / edge
        return (w * f).roundToInt().coerceAtLeast(1) to (h * f).roundToInt().coerceAtLeast(1)
    }

    /** Whether lossy WebP may be used at this SDK level (30+). */
    fun useLossyWebp(sdk: Int) = sdk >= 30
}
