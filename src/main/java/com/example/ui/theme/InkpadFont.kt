/*
 * Lists selectable fonts, pairing each display label with one of Compose's generic font families.
 */
package com.example.ui.theme

import androidx.compose.ui.text.font.FontFamily

enum class InkpadFont(
    val displayName: String,
    val composeFont: FontFamily
) {
    ROBOTO(displayName = "Roboto", composeFont = FontFamily.Default),
    CHARM(displayName = "Charm", composeFont = FontFamily.Cursive),
    CONCERT_ONE(displayName = "Concert One", composeFont = FontFamily.SansSerif),
    INCONSOLATA(displayName = "Inconsolata", composeFont = FontFamily.Monospace),
    MERRIWEATHER(displayName = "Merriweather", composeFont = FontFamily.Serif),
    /**
     * NEUCHA maps to the same Cursive family as CHARM, so the two render alike, as do both
     * SansSerif entries.
     */
    NEUCHA(displayName = "Neucha", composeFont = FontFamily.Cursive),
    THASADITH(displayName = "Thasadith", composeFont = FontFamily.SansSerif)
}
