package com.zenrolix.vinestride

/**
 * Wraps AppState.reload as a plain function value, so callers holding only () -> Unit can trigger
 * it.
 */
private class ReloadAction(private val receiver: AppState) : () -> Unit {
    override fun invoke() { receiver.reload() }
}
