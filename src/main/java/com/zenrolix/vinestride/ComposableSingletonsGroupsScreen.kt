/*
 * Keeps fixed composable lambdas as fields of one singleton object, so each is built once when the
 * object loads and is not rebuilt when callers recompose. Each field holds an icon, a label or a
 * short note. Fields typed with a RowScope receiver fit row content slots, and the rest take no
 * receiver.
 */
package com.zenrolix.vinestride

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** `GroupsScreen.kt` `@Composable` lambda bodies. */
internal object ComposableSingletonsGroupsScreen {

    /** Gear icon (`VIcons.gear`). */
    val groupSettingsIcon: @Composable () -> Unit = {
        Icon(VIcons.gear, "Group settings", Modifier.size(22.dp), tint = muted)
    }

    /** Destructive "Remove" button label. */
    val removeButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Remove", color = errorRed, fontWeight = FontWeight.Bold)
    }

    /** "Cancel" button label. */
    val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancel", color = ink)
    }

    /**
     * No receiver, so this note fits any no-argument content slot.
     */
    val removeMemberNote: @Composable () -> Unit = {
        Text("Their steps stay in the app.")
    }

    /** Share icon followed by the "Share link" label. */
    val shareLinkButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(VIcons.share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Share link", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Same text as removeButtonLabel, but SemiBold and with no RowScope receiver, so it fits slots
     * that are not row content.
     */
    val removeLabel: @Composable () -> Unit = {
        Text("Remove", color = errorRed, fontWeight = FontWeight.SemiBold)
    }

    /** Trash icon (`VIcons.trash`). */
    val trashIcon: @Composable () -> Unit = {
        Icon(VIcons.trash, null, Modifier.size(20.dp), tint = errorRed)
    }

    /**
     * Plain label with no styling, so it takes the surrounding theme's text style.
     */
    val cityLabel: @Composable () -> Unit = {
        Text("City")
    }

    /** Place icon (`VIcons.place`). */
    val placeIcon: @Composable () -> Unit = {
        Icon(VIcons.place, null, Modifier.size(20.dp), tint = burgundy)
    }

    /**
     * The RowScope receiver lets this label be passed where row content is expected.
     */
    val joinButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Join", fontWeight = FontWeight.Bold)
    }

    /**
     * Plain label text with no styling.
     */
    val linkOrCodeLabel: @Composable () -> Unit = {
        Text("Link or code")
    }

    /**
     * Plain label text with no styling.
     */
    val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }
}
