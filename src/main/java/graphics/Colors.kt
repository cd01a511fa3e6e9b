package graphics

import androidx.compose.ui.graphics.Color

object Colors {
    // An ARGB literal such as 0xFF4A443C as a Compose colour.
    fun colorOf(argb: Long): Color = Color(argb)
}
