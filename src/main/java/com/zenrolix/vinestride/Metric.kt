/*
 * Lists the three selectable metrics, each carrying its display label.
 */
package com.zenrolix.vinestride

enum class Metric(val label: String) { Steps("Steps"), Km("Km"), Fair("Fair") }
