/*
 * Five device brands, each paired with a display label matching its name.
 */
package com.zenrolix.vinestride

enum class Brand(val label: String) {
    Samsung("Samsung"), OnePlus("OnePlus"), Poco("Poco"), Other("Other"),
    Older("Older"),
}
