package com.zenrolix.vinestride

/** Sync triggered from the hero card. */
suspend fun heroCardSync(app: AppState) {
    // Same call as the sync chip makes; only the trigger differs.
    app.sync()
}
