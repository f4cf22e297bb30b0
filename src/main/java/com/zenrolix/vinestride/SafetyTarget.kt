/*
 * Holds a numeric id and a name; equality compares both fields.
 */
package com.zenrolix.vinestride

data class SafetyTarget(val id: Int, val name: String)
