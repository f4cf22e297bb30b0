package com.zenrolix.vinestride

import androidx.compose.ui.graphics.vector.ImageVector

// The other spellings that calls use (a file apart, so their JVM getters do not clash).
val Burgundy = burgundy
val Cream = cream
val Ink = ink
val InkText = ink
val Muted = muted
val MutedText = muted
val Gold = gold
val GoldText = goldText
val Sage = sage
val Amber = amber
val Green = green
val GreenText = greenText
val ErrorRed = errorRed
val Serif = serif

val VIcons.Gear: ImageVector get() = gear
val VIcons.Groups: ImageVector get() = groups
val VIcons.Place: ImageVector get() = place
val VIcons.Share: ImageVector get() = share
val VIcons.Trash: ImageVector get() = trash
