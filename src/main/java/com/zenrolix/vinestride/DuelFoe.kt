/*
 * Describes a duel opponent by id, display name and color text.
 */
package com.zenrolix.vinestride

data class DuelFoe(val id: Int, val name: String, val color: String)
