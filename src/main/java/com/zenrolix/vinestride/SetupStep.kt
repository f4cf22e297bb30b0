/*
 * Describes one step; cta and action default to null when absent.
 */
package com.zenrolix.vinestride

class SetupStep(
    val title: String,
    val path: String,
    val done: Boolean,
    val cta: String? = null,
    val action: (() -> Unit)? = null,
)
