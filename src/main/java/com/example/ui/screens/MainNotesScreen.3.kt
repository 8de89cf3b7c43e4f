package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette

/**
 * Header for the active folder or tag filter, with a button that clears both.
 */
@Composable
private fun SelectedFilterHeader(
    selectedFolderId: Long?,
    theme: InkpadPalette,
    folders: List<FolderEntity>,
    strings: Strings,
    selectedTag: String?,
    onClearFilters: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon follows the same precedence as the title: folder first, tag otherwise.
        Icon(
            imageVector = if (selectedFolderId != null) Icons.Filled.Folder else Icons.Filled.Label,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = theme.accentColor
        )
        Spacer(modifier = Modifier.width(8.dp))
        // A folder filter wins over a tag filter. If the selected folder id is not in the list,
        // the generic folders label is shown instead. With neither a folder nor a tag, the title
        // is empty.
        val title = if (selectedFolderId != null) {
            folders.find { it.id == selectedFolderId }?.name ?: strings.folders
        } else {
            selectedTag ?: ""
        }
        // The weight makes the title take the remaining width, which keeps the close button at the
        // row's end.
        Text(
            text = title,
            color = theme.textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        IconButton(
            onClick = onClearFilters,
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

@Composable
private fun ProBadge(strings: Strings) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Verified,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color(0xFFF59E0B)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The suffix is a fixed literal appended to the localized label rather than taken from
        // strings.
        Text(
            text = strings.proUnlocked + " • Reklamsız",
            color = Color(0xFF8D6E63),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Extension on LazyListScope, so it must be called inside a lazy list's content block. It adds one
 * row per note, and long-pressing a row opens an action menu.
 */
private fun LazyListScope.noteList(
    notes: List<NoteEntity>,
    theme: InkpadPalette,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    strings: Strings,
    onNoteClick: (NoteEntity) -> Unit,
    onTogglePin: (NoteEntity) -> Unit,
    onMoveToTrash: (NoteEntity) -> Unit,
    onDuplicateNote: (NoteEntity) -> Unit,
    noteToMove: MutableState<NoteEntity?>
) {
    // Rows are keyed by note id so each row's remembered menu state stays with its note when the
    // list reorders, for example after pinning. Ids must be unique within the list, or the lazy
    // list throws on duplicate keys.
    items(
        items = notes,
        key = { it.id }
    ) { note ->
        var showMenu by remember { mutableStateOf(false) }

        NoteListRow(
            note = note,
            theme = theme,
            showLastModified = showLastModified,
            showContentPreview = showContentPreview,
            onClick = { onNoteClick(note) },
            onLongClick = { showMenu = true }
        )

        if (showMenu) {
            // A blank title falls back to the new-note label so the dialog header is never empty.
            AlertDialog(
                onDismissRequest = { showMenu = false },
                containerColor = theme.cardBackgroundColor,
                titleContentColor = theme.textColor,
                textContentColor = theme.secondaryText,
                title = {
                    Text(
                        text = note.title.ifBlank { strings.newNote },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                text = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = if (note.isPinned) strings.unpin else strings.pin,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Each menu action runs its callback and then closes the menu,
                                    // so one tap both acts and dismisses.
                                    onTogglePin(note)
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = theme.textColor
                        )
                        Text(
                            text = strings.duplicate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onDuplicateNote(note)
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = theme.textColor
                        )
                        Text(
                            text = strings.moveToFolder,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Moving only records the note here; whatever watches this
                                    // state shows the folder picker after the menu closes.
                                    noteToMove.value = note
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = theme.textColor
                        )
                        // Trash is set apart in red and bold from the other actions.
                        Text(
                            text = strings.moveToTrash,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onMoveToTrash(note)
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = Color(0xFFF15E53),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { showMenu = false }) {
                        Text(text = strings.back, color = theme.accentColor)
                    }
                }
            )
        }
    }
}

@Composable
private fun AiAssistantIcon(strings: Strings) {
    // Unlike the decorative icons above, this one carries a description for accessibility
    // services.
    Icon(
        imageVector = Icons.Filled.AutoAwesome,
        contentDescription = strings.aiAssistant,
        modifier = Modifier.size(24.dp)
    )
}
