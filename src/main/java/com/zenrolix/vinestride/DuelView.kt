package com.zenrolix.vinestride

/// The state of a duel as shown to the user.
sealed interface DuelView {
    /**
     * Waiting and Incoming are separate cases with no data attached.
     */
    data object Waiting : DuelView
    data object Incoming : DuelView
    /**
     * Gap and daysLeft are stored as given; nothing here bounds them or fixes their sign.
     */
    data class Live(val gap: Long, val daysLeft: Int) : DuelView
    data object Won : DuelView
    data object Lost : DuelView
    data object Draw : DuelView
    data object Declined : DuelView
}
