package com.zenrolix.vinestride

/** How often the server is re-checked for a newer build (1 hour). */
const val UPDATE_CHECK_EVERY_MS = 3_600_000L
