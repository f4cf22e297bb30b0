package com.zenrolix.vinestride

/**
 * Package name for Samsung Health as seen in record origins.
 */
internal const val SAMSUNG_HEALTH = "com.sec.android.app.shealth"
