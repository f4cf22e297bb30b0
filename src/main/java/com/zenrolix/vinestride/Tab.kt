/*
 * Defines four tabs, each pairing a display label with an icon from VIcons.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Today("Today", VIcons.today),
    Ranks("Ranks", VIcons.ranks),
    Groups("Groups", VIcons.groups),
    Me("Me", VIcons.me),
}
