/*
 * Names the eight pages as a fixed set of enum constants.
 */
package com.zenrolix.vinestride

enum class Page { Sources, PhoneSetup, Timeline, Compare, Settings, EditProfile, Duels, Journey }
