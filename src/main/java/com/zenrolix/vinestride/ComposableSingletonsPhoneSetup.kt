/*
 * Keeps the phone setup back button's content in one object field, so the screen reuses the same
 * lambda on each recomposition.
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

/**
 * Shared composable lambdas for the phone setup screen: the back button content.
 */
internal object ComposableSingletonsPhoneSetup {
    /**
     * Its RowScope receiver lets it lay the icon and text out in a row. The icon has a null
     * content description because the "Back" text already names the button.
     */
    val backButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = VIcons.back, contentDescription = null, modifier = Modifier.size(18.dp), tint = burgundy)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Back", color = burgundy, fontWeight = FontWeight.SemiBold)
    }
}
