package com.zenrolix.vinestride

import androidx.compose.runtime.Composer

/**
 * Holds the five values so the content can be invoked later as a Composer function.
 */
class UiLambda17(private val label: String, private val detail: String, private val width: Float, private val height: Float, private val tag: String) : Function2<Composer, Int, Any?> {
    override fun invoke(output: Composer, p2: Int) = uiLambda17Content(label, detail, width, height, tag, output, p2)
}
