package com.example.ui.theme

import androidx.compose.ui.graphics.Color

object InkpadThemes {
    val classic = InkpadPalette(
        id = InkpadThemeId.CLASSIC,
        name = "Classic",
        primary = Color(0xFF4A4A4A),
        onPrimary = Color.White,
        background = Color(0xFFF7F2D3),
        surface = Color(0xFFFAF6DE),
        tileFill = Color(0xFFD6CE9E),
        textPrimary = Color(0xFF1A1A1A),
        textSecondary = Color(0xFF424242),
        accent = Color(0xFF3949AB)
    )

    val bright = InkpadPalette(
        id = InkpadThemeId.BRIGHT,
        name = "Bright",
        primary = Color(0xFF383838),
        onPrimary = Color.White,
        background = Color(0xFFFFF7C2),
        surface = Color(0xFFFFF9D2),
        tileFill = Color(0xFFDDD283),
        textPrimary = Color(0xFF141414),
        textSecondary = Color(0xFF3C3C3C),
        accent = Color(0xFF303F9F)
    )

    val monochrome = InkpadPalette(
        id = InkpadThemeId.MONOCHROME,
        name = "Monochrome",
        primary = Color(0xFF2B2B2B),
        onPrimary = Color.White,
        background = Color(0xFFFAFAFA),
        surface = Color(0xFFFFFFFF),
        tileFill = Color(0xFFE0E0E0),
        textPrimary = Color(0xFF000000),
        textSecondary = Color(0xFF333333),
        accent = Color(0xFF212121)
    )

    val red = InkpadPalette(
        id = InkpadThemeId.RED,
        name = "Red",
        primary = Color(0xFFC2185B),
        onPrimary = Color.White,
        background = Color(0xFFFCE4EC),
        surface = Color(0xFFFFF0F5),
        tileFill = Color(0xFFF48FB1),
        textPrimary = Color(0xFF1F0A12),
        textSecondary = Color(0xFF4A1020),
        accent = Color(0xFFC2185B)
    )

    val green = InkpadPalette(
        id = InkpadThemeId.GREEN,
        name = "Green",
        primary = Color(0xFF00695C),
        onPrimary = Color.White,
        background = Color(0xFFE8F5E9),
        surface = Color(0xFFF1F8E9),
        tileFill = Color(0xFFA5D6A7),
        textPrimary = Color(0xFF0A1F0D),
        textSecondary = Color(0xFF154820),
        accent = Color(0xFF00796B)
    )

    val blue = InkpadPalette(
        id = InkpadThemeId.BLUE,
        name = "Blue",
        primary = Color(0xFF1565C0),
        onPrimary = Color.White,
        background = Color(0xFFE3F2FD),
        surface = Color(0xFFEFF7FF),
        tileFill = Color(0xFF90CAF9),
        textPrimary = Color(0xFF061A30),
        textSecondary = Color(0xFF0D3664),
        accent = Color(0xFF1565C0)
    )

    val purple = InkpadPalette(
        id = InkpadThemeId.PURPLE,
        name = "Purple",
        primary = Color(0xFF512DA8),
        onPrimary = Color.White,
        background = Color(0xFFEDE7F6),
        surface = Color(0xFFF3E5F5),
        tileFill = Color(0xFFB39DDB),
        textPrimary = Color(0xFF18062B),
        textSecondary = Color(0xFF3A125E),
        accent = Color(0xFF512DA8)
    )

    val orange = InkpadPalette(
        id = InkpadThemeId.ORANGE,
        name = "Orange",
        primary = Color(0xFFE65100),
        onPrimary = Color.White,
        background = Color(0xFFFFF3E0),
        surface = Color(0xFFFFF8E1),
        tileFill = Color(0xFFFFCC80),
        textPrimary = Color(0xFF241003),
        textSecondary = Color(0xFF5E2606),
        accent = Color(0xFFE65100)
    )

    val nightmode = InkpadPalette(
        id = InkpadThemeId.NIGHTMODE,
        name = "Nightmode",
        primary = Color(0xFF111827),
        onPrimary = Color(0xFFF9FAFB),
        background = Color(0xFF111827),
        surface = Color(0xFF1F2937),
        tileFill = Color(0xFF374151),
        textPrimary = Color(0xFFF9FAFB),
        textSecondary = Color(0xFFD1D5DB),
        accent = Color(0xFF6366F1),
        isDark = true
    )

    val hicontrast = InkpadPalette(
        id = InkpadThemeId.HICONTRAST,
        name = "Hicontrast",
        primary = Color(0xFF000000),
        onPrimary = Color.White,
        background = Color(0xFFFFFFFF),
        surface = Color(0xFFFFFFFF),
        tileFill = Color(0xFFBDBDBD),
        textPrimary = Color(0xFF000000),
        textSecondary = Color(0xFF1A1A1A),
        accent = Color(0xFF000000)
    )

    val orangehi = InkpadPalette(
        id = InkpadThemeId.ORANGEHI,
        name = "Orangehi",
        primary = Color(0xFFD84315),
        onPrimary = Color.White,
        background = Color(0xFFFFFFFF),
        surface = Color(0xFFFFF8F5),
        tileFill = Color(0xFFFFCCBC),
        textPrimary = Color(0xFF111111),
        textSecondary = Color(0xFF333333),
        accent = Color(0xFFD84315)
    )

    val allThemes = listOf(
        bright, classic, monochrome, red, green, blue, purple, orange, nightmode, hicontrast, orangehi
    )

    // Falls back to the classic palette when no theme has the given id
    fun getTheme(id: InkpadThemeId): InkpadPalette {
        return allThemes.find { it.id == id } ?: classic
    }
}
