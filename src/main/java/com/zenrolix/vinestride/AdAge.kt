/*
 * Age brackets, each pairing a stored key with a display label.
 */
package com.zenrolix.vinestride

enum class AdAge(val key: String, val label: String) {
    Unknown("", "Not selected"),
    Under13("under13", "Under 13"),
    Teen("13to17", "13 to 17"),
    Adult("18plus", "18 or over");

    /**
     * Only Teen and Adult allow ads; Unknown and Under13 never do.
     */
    val adsAllowed get() = this == Teen || this == Adult
    val underConsentAge get() = this == Teen
}
