/*
 * Immutable value with a group's id, name, city and member count.
 */
package com.zenrolix.vinestride

data class NearGroup(val id: Int, val name: String, val city: String, val memberCount: Int)
