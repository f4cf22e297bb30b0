package com.zenrolix.vinestride

/**
 * Returns a bound reference, so each call reloads that same app instance.
 */
internal fun reloadAction(app: AppState): () -> Unit = app::reload
