/*
 * Draws the palette picker: the screen lays out InkpadThemes.allThemes in an adaptive grid and
 * renders each one with ThemeTile, which paints itself in its own palette so the user sees the
 * colours before choosing. The choice is not stored here. A tap only passes the palette's id up
 * through onThemeSelect, and the caller's chosen palette comes back in as currentTheme on the next
 * composition. The screen background, the top bar and the outline of the chosen tile use
 * currentTheme, while everything inside a tile uses that tile's own palette.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette
import com.example.ui.theme.InkpadThemeId
import com.example.ui.theme.InkpadThemes

/**
 * Lists every palette as a small preview tile: its header colour, its name on its own paper and
 * swatches of its other colours. The current palette is outlined and checked; a tap picks one.
 */
@Composable
fun ThemeSelectorScreen(
    currentTheme: InkpadPalette,
    strings: Strings,
    onBack: () -> Unit,
    onThemeSelect: (InkpadThemeId) -> Unit
) {
    // The screen sits on the current palette's paper colour, not on any tile's, so it follows the
    // new choice as soon as currentTheme changes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(currentTheme.paperBackground)
    ) {
        SettingsTopBar(title = strings.navThemes, theme = currentTheme, onBack = onBack)
        // Adaptive columns fit as many 96dp-minimum columns as the width allows. For example,
        // 360dp of width less 24dp of padding leaves 336dp: three columns fit (3·96 + 2·8 = 304)
        // but four do not (4·96 + 3·8 = 408).
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 96.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The current tile is found by comparing ids, so the mark depends only on the
            // InkpadThemeId and not on the two palettes being the same object.
            items(InkpadThemes.allThemes) { palette ->
                ThemeTile(
                    palette = palette,
                    isCurrent = palette.id == currentTheme.id,
                    currentTheme = currentTheme,
                    onClick = { onThemeSelect(palette.id) }
                )
            }
        }
    }
}

/**
 * One grid tile. Its paper, header, name and swatches come from its own palette, while the chosen
 * tile's outline takes currentTheme's accent.
 */
@Composable
private fun ThemeTile(
    palette: InkpadPalette,
    isCurrent: Boolean,
    currentTheme: InkpadPalette,
    onClick: () -> Unit
) {
    // selectable makes the whole tile one click target and reports its selected state to
    // accessibility services. onClick only hands the id upward.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isCurrent, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = palette.paperBackground,
        border = if (isCurrent) {
            // The chosen tile gets a 2dp border in the current accent, and every other tile a 1dp
            // border in its own ruled-line colour.
            BorderStroke(2.dp, currentTheme.accentColor)
        } else {
            BorderStroke(1.dp, palette.ruledLineColor)
        },
        shadowElevation = 2.dp
    ) {
        // The header band, the name and the swatch row are stacked from top to bottom.
        Column {
            // The header band carries the check mark of the current palette.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(22.dp)
                    .background(palette.headerColor),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Only the current tile shows the check. It is tinted with that palette's header
                // content colour so it stands out on that header.
                if (isCurrent) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Selected",
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(16.dp),
                        tint = palette.headerContentColor
                    )
                }
            }
            // The name is kept to one line with an ellipsis, so a long name does not make its tile
            // taller than the others.
            Text(
                text = palette.name,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 6.dp),
                color = palette.textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The four swatches show colours the tile does not otherwise display. Paper,
                // header and text colours already appear in the tile itself.
                listOf(
                    palette.cardBackground,
                    palette.ruledLineColor,
                    palette.subtitleColor,
                    palette.accentColor
                ).forEach { color ->
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .background(color, CircleShape)
                    )
                }
            }
        }
    }
}
