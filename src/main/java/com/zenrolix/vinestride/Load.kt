package com.zenrolix.vinestride

/** Where a piece of data is in its lifecycle. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    /**
     * Carries only a message, so callers show text rather than inspect a cause.
     */
    data class Failed(val message: String) : Load<Nothing>
}
