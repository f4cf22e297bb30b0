/*
 * Wraps an app state as a no-argument function that reloads it.
 */
package com.zenrolix.vinestride

private class ReloadAppState(private val receiver: AppState) : () -> Unit {
    override fun invoke() {
        receiver.reload()
    }
}
