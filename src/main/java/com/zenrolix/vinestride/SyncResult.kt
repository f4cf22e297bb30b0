/*
 * A sync outcome is either a success carrying a day count and server message, or an error whose
 * transient and unauthorized flags both default to false.
 */
package com.zenrolix.vinestride

// Result of a sync attempt.
sealed class SyncResult {
    data class Success(val days: Int, val serverMessage: String) : SyncResult()
    data class Error(
        val message: String,
        val transient: Boolean = false,
        val unauthorized: Boolean = false
    ) : SyncResult()
}
