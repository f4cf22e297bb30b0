package com.zenrolix.vinestride

/** A group's board: its rows, whether I am admin, the owner's id and the group when readable. */
data class GroupBoard(val rows: List<GroupWalker>, val isAdmin: Boolean, val ownerId: Int, val group: WalkGroup?)
