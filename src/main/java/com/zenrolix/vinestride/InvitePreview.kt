package com.zenrolix.vinestride

/** Name and member count shown for an invite. */
data class InvitePreview(val name: String, val memberCount: Int)
