@file:JvmName("MainNotesScreenKt")

package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
 * These helpers read and write the caller's state holders. Writing .value recomposes every reader.
 */
private fun isSearchActive(isSearchActiveState: MutableState<Boolean>): Boolean =
    isSearchActiveState.value

private fun setSearchActive(isSearchActiveState: MutableState<Boolean>, active: Boolean) {
    isSearchActiveState.value = active
}

private fun isFabMenuShown(showFabMenuState: MutableState<Boolean>): Boolean =
    showFabMenuState.value

private fun setFabMenuShown(showFabMenuState: MutableState<Boolean>, shown: Boolean) {
    showFabMenuState.value = shown
}

private fun isTopOverflowShown(showTopOverflowState: MutableState<Boolean>): Boolean =
    showTopOverflowState.value

private fun setTopOverflowShown(showTopOverflowState: MutableState<Boolean>, shown: Boolean) {
    showTopOverflowState.value = shown
}

private fun noteToMove(noteToMoveState: MutableState<NoteEntity?>): NoteEntity? =
    noteToMoveState.value

internal fun setNoteToMove(noteToMoveState: MutableState<NoteEntity?>, note: NoteEntity?) {
    noteToMoveState.value = note
}

// Header row of the notes screen: drawer button, then either the search field or the
// current folder/tag title with search, sync and overflow-menu actions.
@Composable
internal fun NotesTopBar(
    onOpenDrawer: () -> Unit,
    theme: InkpadPalette,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    selectedFolderId: Long?,
    folders: List<FolderEntity>,
    strings: Strings,
    selectedTag: String?,
    onOpenCloudSync: () -> Unit,
    isSearchActiveState: MutableState<Boolean>,
    isSyncing: Boolean,
    showTopOverflowState: MutableState<Boolean>,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // statusBarsPadding keeps the row below the system status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onOpenDrawer) {
            DrawerMenuIcon(theme)
        }
        // While search is active, the title and every action except the drawer button are
        // replaced. Sync and the overflow menu cannot be reached until search is closed.
        if (isSearchActive(isSearchActiveState)) {
            // weight(1f) lets the field take the leftover width so the close button stays at the
            // end. The transparent colours let the header background show through.
            TextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier.weight(1f),
                placeholder = { SearchPlaceholder(strings, theme) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = theme.headerContentColor,
                    unfocusedTextColor = theme.headerContentColor,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            // Keyed on onSearchChange so a new callback from the caller replaces the remembered
            // lambda. Otherwise the same lambda is reused across recompositions.
            val onCloseSearch = remember(onSearchChange) {
                { closeSearch(onSearchChange, isSearchActiveState) }
            }
            IconButton(onClick = onCloseSearch) {
                CloseSearchIcon(theme)
            }
        } else {
            // A selected folder takes precedence over a selected tag. For example, folder 5 named
            // "Work" gives "Folders: Work" even when a tag is also set.
            val title = if (selectedFolderId != null) {
                // Fall back to the generic label when the folder is missing or unnamed
                val folderName = folders.firstOrNull { it.id == selectedFolderId }?.name ?: strings.folders
                "${strings.folders}: $folderName"
            } else if (selectedTag != null) {
                "${strings.tags}: $selectedTag"
            } else {
                strings.allNotes
            }
            // weight(1f) pushes the action buttons to the end. A long folder or tag name is cut to
            // one line with an ellipsis instead of wrapping the header.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
                color = theme.headerContentColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            val onOpenSearch = remember { { openSearch(isSearchActiveState) } }
            IconButton(onClick = onOpenSearch) {
                SearchIcon(theme)
            }
            IconButton(onClick = onOpenCloudSync) {
                CloudSyncIcon(isSyncing, theme, strings)
            }
            // The Box makes the DropdownMenu open anchored at the overflow button rather than at
            // the start of the row.
            Box {
                val onShowOverflow = remember { { showTopOverflow(showTopOverflowState) } }
                IconButton(onClick = onShowOverflow) {
                    OverflowIcon(theme)
                }
                val onDismissOverflow = remember { { dismissTopOverflow(showTopOverflowState) } }
                // Visibility comes only from showTopOverflowState. Tapping outside or pressing
                // back goes through onDismissOverflow to clear it.
                DropdownMenu(
                    expanded = isTopOverflowShown(showTopOverflowState),
                    onDismissRequest = onDismissOverflow
                ) {
                    TopOverflowMenuItems(
                        onOpenCloudSync,
                        onOpenThemes,
                        onOpenSettings,
                        strings,
                        showTopOverflowState
                    )
                }
            }
        }
    }
}
