package com.zenrolix.vinestride

/** Result of looking up where the device is. */
sealed interface Located {
    /**
     * NoFix means no position at all; NoCity means a position but no city name for it.
     */
    data object NoFix : Located
    data object NoCity : Located
    data class City(val name: String) : Located
}
