package com.zenrolix.vinestride

/** Compare modes, each with its display label. */
enum class CompareMode(val label: String) {
  /**
   * Each label matches its constant's name, so the shown text equals name.
   */
  Together("Together"),
  Race("Race"),
}
