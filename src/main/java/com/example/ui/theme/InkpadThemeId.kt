/*
 * Enumerates the theme identifiers, each carrying its display label; InkpadPalette's id field
 * takes one of these.
 */
package com.example.ui.theme

enum class InkpadThemeId(
    val displayName: String
) {
    CLASSIC("Classic"),
    BRIGHT("Bright"),
    MONOCHROME("Monochrome"),
    RED("Red"),
    GREEN("Green"),
    BLUE("Blue"),
    PURPLE("Purple"),
    ORANGE("Orange"),
    NIGHTMODE("Nightmode"),
    HICONTRAST("Hicontrast"),
    ORANGEHI("Orangehi")
}
