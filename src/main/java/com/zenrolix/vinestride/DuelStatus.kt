/*
 * Lists the four duel states and parses them from lowercase text.
 */
package com.zenrolix.vinestride

enum class DuelStatus {
    Open,
    Live,
    Done,
    Declined;

    companion object {
        /**
         * Matching is exact, so "Open", unknown words or an empty string give null rather than an
         * exception.
         */
        fun of(value: String): DuelStatus? = when (value) {
            "open" -> Open
            "live" -> Live
            "done" -> Done
            "declined" -> Declined
            else -> null
        }
    }
}
