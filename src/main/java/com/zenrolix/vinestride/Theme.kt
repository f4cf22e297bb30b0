package com.zenrolix.vinestride

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// Burgundy, cream and gold; the text colours keep 4.5:1 on cream and white.
val burgundy = Color(0xFF6B1E3A)
val burgundyMid = Color(0xFF8A4A60)
val cream = Color(0xFFFBF5EC)
val ink = Color(0xFF2A1A1F)
val muted = Color(0xFF6B5C60)
val gold = Color(0xFFC9A227)
val goldText = Color(0xFF7E6100)
val sage = Color(0xFF9CBF91)
val amber = Color(0xFFA35F00)
val green = Color(0xFF3E7D3A)
val greenText = Color(0xFF2E6B2A)
val errorRed = Color(0xFFB3261E)
val hairline = Color(0xFFE6D9CC)
val meHighlight = Color(0xFFFFF5DA)
val serif = FontFamily.Serif

/** Text field colours. */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = burgundy, focusedLabelColor = burgundy, cursorColor = burgundy,
    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
)

@Composable
fun VineTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = burgundy, onPrimary = cream, secondary = gold, onSecondary = ink,
        background = cream, onBackground = ink, surface = cream, onSurface = ink,
        onSurfaceVariant = muted, error = errorRed, outline = hairline,
    ),
    content = content,
)
