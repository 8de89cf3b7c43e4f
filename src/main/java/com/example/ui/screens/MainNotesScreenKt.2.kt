package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette

// Expanded FAB menu: one button creates a checklist, the other a plain note.
@Composable
private fun AnimatedVisibilityScope.createNoteButtons(
    theme: InkpadPalette,
    showFabMenu: MutableState<Boolean>,
    strings: Strings,
    onCreateNote: (Boolean) -> Unit,
) {
    // End alignment lines both buttons up on their right edges.
    Column(horizontalAlignment = Alignment.End) {
        // The menu closes before onCreateNote runs, so the callback sees it already closed; true
        // asks for a checklist.
        ExtendedFloatingActionButton(
            onClick = {
                showFabMenu.value = false
                onCreateNote(true)
            },
            containerColor = theme.cardBackground,
            contentColor = theme.textColor,
            modifier = Modifier.padding(bottom = 12.dp),
            content = {
                Icon(
                    Icons.Default.Checklist,
                    null,
                    tint = theme.accentColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    strings.newChecklist,
                    fontWeight = FontWeight.SemiBold
                )
            },
        )
        // Same close-then-create order as the checklist button, but false asks for a plain note.
        ExtendedFloatingActionButton(
            onClick = {
                showFabMenu.value = false
                onCreateNote(false)
            },
            containerColor = theme.cardBackground,
            contentColor = theme.textColor,
            modifier = Modifier.padding(bottom = 12.dp),
            content = {
                Icon(
                    Icons.Default.EditNote,
                    null,
                    tint = theme.accentColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    strings.newNote,
                    fontWeight = FontWeight.SemiBold
                )
            },
        )
    }
}

@Composable
private fun fabMenuIcon(
    strings: Strings,
    showFabMenu: MutableState<Boolean>,
) {
    // The icon shows Close while the menu is open and Add while it is closed, but its content
    // description stays strings.newNote in both states.
    Icon(
        imageVector = if (isFabMenuOpen(showFabMenu)) Icons.Default.Close else Icons.Default.Add,
        contentDescription = strings.newNote,
        modifier = Modifier.size(28.dp),
    )
}

/**
 * Each call flips the open state, so two calls in a row leave the menu as it was.
 */
private fun toggleFabMenu(showFabMenu: MutableState<Boolean>) {
    setFabMenuOpen(showFabMenu, !isFabMenuOpen(showFabMenu))
}

/**
 * Null means no note is waiting to be moved.
 */
private fun clearNoteToMove(noteToMove: MutableState<NoteEntity?>) {
    setNoteToMove(noteToMove, null)
}

@Composable
private fun moveToFolderText(strings: Strings) {
    Text(strings.moveToFolder)
}
