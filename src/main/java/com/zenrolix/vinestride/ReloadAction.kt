/*
 * Exposes AppState.reload as a plain no-argument callback bound to the given app.
 */
package com.zenrolix.vinestride

internal fun reloadAction(app: AppState): () -> Unit = app::reload

private class ReloadAction(private val receiver: AppState) : () -> Unit {
    override fun invoke() { receiver.reload() }
}
