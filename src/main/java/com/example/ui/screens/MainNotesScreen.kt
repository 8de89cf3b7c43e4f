package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.localization.Strings
import com.example.ui.components.LinedPaperBackground
import com.example.ui.theme.InkpadPalette

/**
 * Renders the note list with its header, filter and status banners, and two floating buttons. Data
 * and actions come from the caller; only transient UI state lives here.
 */
@Composable
fun MainNotesScreen(
    notes: List<NoteEntity>,
    folders: List<FolderEntity>,
    selectedFolderId: Long?,
    selectedTag: String?,
    searchQuery: String,
    theme: InkpadPalette,
    strings: Strings,
    isSyncing: Boolean,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    onOpenDrawer: () -> Unit,
    onSearchChange: (String) -> Unit,
    onNoteClick: (Long) -> Unit,
    onCreateNote: (Boolean) -> Unit,
    onTogglePin: (NoteEntity) -> Unit,
    onMoveToTrash: (NoteEntity) -> Unit,
    onDuplicateNote: (NoteEntity) -> Unit,
    onMoveToFolder: (NoteEntity, Long?) -> Unit,
    onClearFilters: () -> Unit,
    onOpenAiAssistant: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Plain remember, not rememberSaveable, so these flags reset whenever the screen leaves
    // composition or the activity is recreated.
    val isSearchActive = remember { mutableStateOf(false) }
    val showFabMenu = remember { mutableStateOf(false) }
    val showTopOverflow = remember { mutableStateOf(false) }
    // A non-null note opens the move dialog below. It is passed to the list rows so they can set
    // it, and the dialog clears it on dismiss.
    val noteToMove = remember { mutableStateOf<NoteEntity?>(null) }
    // Only a folder or tag counts as a filter. A search query alone does not show the filter
    // banner.
    val activeFilterInView = selectedFolderId != null || selectedTag != null
    // A Box, so the floating buttons overlay the list instead of taking layout space.
    Box(modifier = Modifier.fillMaxSize().background(theme.paperBackground)) {
        // Declared first so the ruled lines are drawn under every later child.
        LinedPaperBackground(
            lineColor = theme.ruledLineColor.copy(alpha = 0.6f),
            lineSpacing = 56.dp
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = theme.headerColor,
                shadowElevation = 4.dp
            ) {
                HeaderContent(
                    onOpenDrawer = onOpenDrawer, theme = theme, searchQuery = searchQuery,
                    onSearchChange = onSearchChange, selectedFolderId = selectedFolderId,
                    folders = folders, strings = strings, selectedTag = selectedTag,
                    onOpenCloudSync = onOpenCloudSync, isSearchActive = isSearchActive,
                    isSyncing = isSyncing, showTopOverflow = showTopOverflow,
                    onOpenThemes = onOpenThemes, onOpenSettings = onOpenSettings
                )
            }
            // Shown only while a folder or tag is selected. The clear action is the caller's job,
            // and clearing both values hides this row.
            if (activeFilterInView) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.accentColor.copy(alpha = 0.15f)
                ) {
                    FilterContent(
                        selectedFolderId = selectedFolderId, theme = theme,
                        folders = folders, strings = strings,
                        selectedTag = selectedTag, onClearFilters = onClearFilters
                    )
                }
            }
            // Unlike the filter row, this banner is always shown, even when the list is empty.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF8E1)
            ) {
                StatusBanner(strings = strings)
            }
            // The empty state replaces the list entirely, so no list is composed for zero notes.
            if (notes.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.NoteAlt,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = theme.subtitleColor.copy(alpha = 0.6f)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = strings.noNotesFound,
                            color = theme.subtitleColor,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // The 96dp bottom padding lets the last row scroll clear of the larger button.
                // That button is 58dp tall at a 24dp bottom inset, which reaches 82dp, leaving
                // about 14dp of margin.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp)
                ) {
                    noteListItems(
                        notes, theme, showLastModified, showContentPreview, strings,
                        onNoteClick, onTogglePin, onMoveToTrash, onDuplicateNote, noteToMove
                    )
                }
            }
        }
        // Declared after the Column so it draws above the list. It sits bottom-start to stay clear
        // of the create menu at bottom-end.
        FloatingActionButton(
            onClick = onOpenAiAssistant,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, bottom = 24.dp)
                .size(52.dp),
            shape = CircleShape,
            containerColor = Color(0xFF7C3AED),
            contentColor = Color.White
        ) {
            AiAssistantIcon(strings = strings)
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Placed above the main button in the same Column. The state is passed in so a menu
            // item can close the menu after use.
            AnimatedVisibility(
                visible = showFabMenu.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                FabMenuItems(
                    theme = theme,
                    onCreateNote = onCreateNote,
                    showFabMenu = showFabMenu,
                    strings = strings
                )
            }
            // Toggles the menu. Tapping again while it is open fades it out.
            FloatingActionButton(
                onClick = { showFabMenu.value = !showFabMenu.value },
                modifier = Modifier.size(58.dp),
                shape = CircleShape,
                containerColor = theme.accentColor,
                contentColor = Color.White
            ) {
                FabMenuIcon(strings = strings, showFabMenu = showFabMenu)
            }
        }
    }
    // Folder picker shown while a note is chosen for moving
    noteToMove.value?.let { entity ->
        AlertDialog(
            onDismissRequest = { noteToMove.value = null },
            confirmButton = { },
            dismissButton = { MoveDialogDismiss(noteToMove, strings) },
            title = { MoveDialogTitle(strings) },
            text = {
                MoveDialogBody(
                    onMoveToFolder = onMoveToFolder,
                    entity = entity,
                    folders = folders,
                    noteToMove = noteToMove,
                    strings = strings
                )
            }
        )
    }
}
