package com.zenrolix.vinestride

// Where step counts were read from, so the source can be named.
enum class StepSource(val label: String) {
    HealthConnect("Health Connect"),
    Sensor("this phone's step sensor"),
    /**
     * None names no source, so it has no label to show.
     */
    None(""),
}
