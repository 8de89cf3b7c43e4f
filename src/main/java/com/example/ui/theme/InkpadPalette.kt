package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Immutable bundle of semantic color tokens for a single Inkpad theme.
 *
 * Anatomy of one palette:
 *     id ............... theme identifier
 *     headerColor ...... header background
 *     headerContentColor content drawn on the header
 *     paperBackground .. background behind the lined paper
 *     cardBackground ... card background
 *     ruledLineColor ... horizontal rule lines
 *     textColor ........ primary text
 *     subtitleColor .... secondary text
 *     accentColor ...... accent elements
 *     isDark ........... whether the palette is a dark one
 */
data class InkpadPalette(
    val id: InkpadThemeId,
    val name: String,
    val headerColor: Color,
    val headerContentColor: Color,
    val paperBackground: Color,
    val cardBackground: Color,
    val ruledLineColor: Color,
    val textColor: Color,
    val subtitleColor: Color,
    val accentColor: Color,
    val isDark: Boolean = false,
)
