/*
 * Holds the accepted flag with the blocked user and group lists.
 */
package com.zenrolix.vinestride

data class SafetyState(
    val accepted: Boolean,
    val blockedUsers: List<SafetyTarget>,
    val blockedGroups: List<SafetyTarget>
)
