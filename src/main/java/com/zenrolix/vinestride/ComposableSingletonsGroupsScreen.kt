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

    /** Gear icon (`VIcons.Gear`). */
    val `lambda$-1381139025`: @Composable () -> Unit = {
        Icon(VIcons.Gear, "Group settings", Modifier.size(22.dp), tint = muted)
    }

    /** Destructive "Remove" button label. */
    val `lambda$-1880762771`: @Composable (RowScope.() -> Unit) = {
        Text("Remove", color = errorRed, fontWeight = FontWeight.Bold)
    }

    /** "Cancel" button label. */
    val `lambda$490954095`: @Composable (RowScope.() -> Unit) = {
        Text("Cancel", color = ink)
    }

    /**
     * Secondary text for the remove confirmation; it carries no styling, so it takes the
     * surrounding text style.
     */
    val `lambda$1963925237`: @Composable () -> Unit = {
        Text("Their steps stay in the app.")
    }

    /** Share icon followed by the "Share link" label. */
    val `lambda$758786559`: @Composable (RowScope.() -> Unit) = {
        Icon(VIcons.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Share link", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Unlike the RowScope "Remove" label, this one is a plain slot body and uses SemiBold rather
     * than Bold.
     */
    val `lambda$1258756945`: @Composable () -> Unit = {
        Text("Remove", color = errorRed, fontWeight = FontWeight.SemiBold)
    }

    /** Trash icon (`VIcons.Trash`). */
    val `lambda$-196078802`: @Composable () -> Unit = {
        Icon(VIcons.Trash, null, Modifier.size(20.dp), tint = errorRed)
    }

    /**
     * Field label for the city input; unstyled, so it follows the surrounding text style.
     */
    val `lambda$1041005224`: @Composable () -> Unit = {
        Text("City")
    }

    /** Place icon (`VIcons.Place`). */
    val `lambda$-961106518`: @Composable () -> Unit = {
        Icon(VIcons.Place, null, Modifier.size(20.dp), tint = burgundy)
    }

    /**
     * Confirm label for joining; it runs in RowScope, so it fits a button's content slot.
     */
    val `lambda$-515762423`: @Composable (RowScope.() -> Unit) = {
        Text("Join", fontWeight = FontWeight.Bold)
    }

    /**
     * Field label for the input that takes either a shared link or a code.
     */
    val `lambda$1701830339`: @Composable () -> Unit = {
        Text("Link or code")
    }

    /**
     * Field label for the group name input.
     */
    val `lambda$-295315663`: @Composable () -> Unit = {
        Text("Name")
    }
}
