/*
 * Defines a fixed set of color palettes, one per InkpadThemeId, as singleton values built once
 * when the object is first accessed. Each palette sets header, paper, card, ruled-line, text,
 * subtitle and accent colors as fully opaque ARGB values (alpha byte FF). allThemes gathers all
 * eleven into one list, and getTheme resolves an id by searching that list. A new palette is
 * reachable through getTheme only once it is added to allThemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

object InkpadThemes {
    /**
     * Pairs a gray header with an indigo accent. The header, text and subtitle are neutral grays,
     * so only the paper, card, ruled-line and accent colors carry any hue.
     */
    val classic = InkpadPalette(
        id = InkpadThemeId.CLASSIC,
        name = "Classic",
        headerColor = Color(0xFF4A4A4A),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFF7F2D3),
        cardBackground = Color(0xFFFAF6DE),
        ruledLineColor = Color(0xFFD6CE9E),
        textColor = Color(0xFF1A1A1A),
        subtitleColor = Color(0xFF424242),
        accentColor = Color(0xFF3949AB)
    )

    /**
     * Uses a darker header, darker text and more saturated paper and ruled lines than classic.
     */
    val bright = InkpadPalette(
        id = InkpadThemeId.BRIGHT,
        name = "Bright",
        headerColor = Color(0xFF383838),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFFFF7C2),
        cardBackground = Color(0xFFFFF9D2),
        ruledLineColor = Color(0xFFDDD283),
        textColor = Color(0xFF141414),
        subtitleColor = Color(0xFF3C3C3C),
        accentColor = Color(0xFF303F9F)
    )

    /**
     * The card is pure white and sits on slightly off-white paper, so cards stand apart only by a
     * small lightness step.
     */
    val monochrome = InkpadPalette(
        id = InkpadThemeId.MONOCHROME,
        name = "Monochrome",
        headerColor = Color(0xFF2B2B2B),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFFAFAFA),
        cardBackground = Color(0xFFFFFFFF),
        ruledLineColor = Color(0xFFE0E0E0),
        textColor = Color(0xFF000000),
        subtitleColor = Color(0xFF333333),
        accentColor = Color(0xFF212121)
    )

    /**
     * Header and accent share one value, as they also do in blue, purple, orange and orangehi.
     */
    val red = InkpadPalette(
        id = InkpadThemeId.RED,
        name = "Red",
        headerColor = Color(0xFFC2185B),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFFCE4EC),
        cardBackground = Color(0xFFFFF0F5),
        ruledLineColor = Color(0xFFF48FB1),
        textColor = Color(0xFF1F0A12),
        subtitleColor = Color(0xFF4A1020),
        accentColor = Color(0xFFC2185B)
    )

    val green = InkpadPalette(
        id = InkpadThemeId.GREEN,
        name = "Green",
        headerColor = Color(0xFF00695C),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFE8F5E9),
        cardBackground = Color(0xFFF1F8E9),
        ruledLineColor = Color(0xFFA5D6A7),
        textColor = Color(0xFF0A1F0D),
        subtitleColor = Color(0xFF154820),
        accentColor = Color(0xFF00796B)
    )

    val blue = InkpadPalette(
        id = InkpadThemeId.BLUE,
        name = "Blue",
        headerColor = Color(0xFF1565C0),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFE3F2FD),
        cardBackground = Color(0xFFEFF7FF),
        ruledLineColor = Color(0xFF90CAF9),
        textColor = Color(0xFF061A30),
        subtitleColor = Color(0xFF0D3664),
        accentColor = Color(0xFF1565C0)
    )

    val purple = InkpadPalette(
        id = InkpadThemeId.PURPLE,
        name = "Purple",
        headerColor = Color(0xFF512DA8),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFEDE7F6),
        cardBackground = Color(0xFFF3E5F5),
        ruledLineColor = Color(0xFFB39DDB),
        textColor = Color(0xFF18062B),
        subtitleColor = Color(0xFF3A125E),
        accentColor = Color(0xFF512DA8)
    )

    val orange = InkpadPalette(
        id = InkpadThemeId.ORANGE,
        name = "Orange",
        headerColor = Color(0xFFE65100),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFFFF3E0),
        cardBackground = Color(0xFFFFF8E1),
        ruledLineColor = Color(0xFFFFCC80),
        textColor = Color(0xFF241003),
        subtitleColor = Color(0xFF5E2606),
        accentColor = Color(0xFFE65100)
    )

    /**
     * Only this palette passes isDark = true; the others take the parameter's default. The header
     * matches the paper background and the header content matches the text color, so the header
     * blends into the page.
     */
    val nightmode = InkpadPalette(
        id = InkpadThemeId.NIGHTMODE,
        name = "Nightmode",
        headerColor = Color(0xFF111827),
        headerContentColor = Color(0xFFF9FAFB),
        paperBackground = Color(0xFF111827),
        cardBackground = Color(0xFF1F2937),
        ruledLineColor = Color(0xFF374151),
        textColor = Color(0xFFF9FAFB),
        subtitleColor = Color(0xFFD1D5DB),
        accentColor = Color(0xFF6366F1),
        isDark = true
    )

    /**
     * Paper and card are both white and the header and accent are both black, so cards are told
     * apart from paper only by other means such as the ruled lines.
     */
    val hicontrast = InkpadPalette(
        id = InkpadThemeId.HICONTRAST,
        name = "Hicontrast",
        headerColor = Color(0xFF000000),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFFFFFFF),
        cardBackground = Color(0xFFFFFFFF),
        ruledLineColor = Color(0xFFBDBDBD),
        textColor = Color(0xFF000000),
        subtitleColor = Color(0xFF1A1A1A),
        accentColor = Color(0xFF000000)
    )

    /**
     * Pairs white paper with a deep orange header and accent, unlike orange, whose paper is
     * tinted.
     */
    val orangehi = InkpadPalette(
        id = InkpadThemeId.ORANGEHI,
        name = "Orangehi",
        headerColor = Color(0xFFD84315),
        headerContentColor = Color.White,
        paperBackground = Color(0xFFFFFFFF),
        cardBackground = Color(0xFFFFF8F5),
        ruledLineColor = Color(0xFFFFCCBC),
        textColor = Color(0xFF111111),
        subtitleColor = Color(0xFF333333),
        accentColor = Color(0xFFD84315)
    )

    /**
     * List order is the order callers iterating it will see, with bright ahead of classic.
     */
    val allThemes = listOf(
        bright, classic, monochrome, red, green, blue, purple, orange, nightmode, hicontrast, orangehi
    )

    // Falls back to the classic palette when no theme has the given id
    fun getTheme(id: InkpadThemeId): InkpadPalette {
        // find scans in list order and returns the first palette whose id matches, so if two
        // entries ever shared an id the earlier one would win.
        return allThemes.find { it.id == id } ?: classic
    }
}
