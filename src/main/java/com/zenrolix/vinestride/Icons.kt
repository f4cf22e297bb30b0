package com.zenrolix.vinestride

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** A plain solid shape on a 24-unit grid, for icons the core set lacks. */
private fun shape(name: String, d: String, holes: Boolean = false) = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    .addPath(PathParser().parsePathString(d).toNodes(), if (holes) PathFillType.EvenOdd else PathFillType.NonZero, fill = SolidColor(Color.Black)).build()

/** The app's icons, from material-icons-core where one fits, else a plain shape. */
object VIcons {
    val alert = Icons.Filled.Warning
    val back = Icons.AutoMirrored.Filled.ArrowBack
    val check = Icons.Filled.Check
    val chevron = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val gear = Icons.Filled.Settings
    val heart = Icons.Filled.Favorite
    val info = Icons.Filled.Info
    val me = Icons.Filled.Person
    val more = Icons.Filled.MoreVert
    val place = Icons.Filled.Place
    val share = Icons.Filled.Share
    val star = Icons.Filled.Star
    val trash = Icons.Filled.Delete
    val clock = shape("clock", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0Z M11 6h2v5h4v2h-6Z", holes = true)
    val today = shape("today", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0Z M6 12a6 6 0 1 0 12 0a6 6 0 1 0 -12 0Z", holes = true)
    val ranks = shape("ranks", "M2 14h6v8H2Z M9 6h6v16H9Z M16 10h6v12h-6Z")
    val groups = shape("groups", "M4 7a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z M14 7a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z M1 21v-3c0-3 3-5 6-5s5 1.5 5 4v4Z M13 21v-4c0-2.5 2-4 4-4s6 2 6 5v3Z")
    val crown = shape("crown", "M3 18h18v3H3Z M3 16 2 6l5.5 4L12 3l4.5 7L22 6l-1 10Z")
    val flame = shape("flame", "M12 2c1 4 6 6 6 12a6 6 0 0 1 -12 0c0-3 2-5 3-6 0 2 1 3 2 3 0-3-1-6 1-9Z")
    val snow = shape("snow", "M11 2h2v20h-2Z M20.2 6.1 21.2 7.9 3.8 17.9 2.8 16.1Z M3.8 6.1 21.2 16.1 20.2 17.9 2.8 7.9Z")
    val link = shape("link", "M3 12a4 4 0 0 1 4-4h4v2H7a2 2 0 0 0 0 4h4v2H7a4 4 0 0 1 -4-4Z M13 8h4a4 4 0 0 1 0 8h-4v-2h4a2 2 0 0 0 0-4h-4Z M8 11h8v2H8Z")
    val download = shape("download", "M11 3h2v9l3.5-3.5 1.4 1.4L12 15.8 6.1 9.9l1.4-1.4L11 12Z M4 18h16v2H4Z")
}
