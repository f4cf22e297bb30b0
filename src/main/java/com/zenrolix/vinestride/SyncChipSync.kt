package com.zenrolix.vinestride

/** Sync triggered from the sync chip. */
suspend fun syncChipSync(app: AppState) {
    // Same call as the hero card makes; only the trigger differs.
    app.sync()
}
