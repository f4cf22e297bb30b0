package com.zenrolix.vinestride

// Outcome of one backfill pass.
sealed interface BackfillResult {
    // The provider refused the request.
    data class Unauthorized(val message: String) : BackfillResult

    // The import stopped before its end.
    data class Paused(val message: String) : BackfillResult

    // The import ran to its end; skipped counts what it left out.
    data class Done(val skipped: Int) : BackfillResult
}
