/*
 * Step count tied to one package, with its label.
 */
package com.zenrolix.vinestride

data class SourceSteps(val pkg: String, val label: String, val steps: Long)
