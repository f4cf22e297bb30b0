package com.zenrolix.vinestride

/**
 * Defaults let a group be built when only id, name, link and count are known.
 */
data class WalkGroup(
    val id: Int,
    val name: String,
    val inviteUrl: String,
    val memberCount: Int,
    val ownerId: Int = 0,
    val inviteCode: String = "",
    val isOpen: Boolean = false,
    val city: String = ""
) {
    // The default group is recognised by its fixed invite code.
    val isDefault: Boolean get() = inviteCode == "vineyard"
}
