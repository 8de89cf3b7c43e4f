/*
 * Shows the trash. TrashScreen picks between an empty-state message and a lazy list, and each row
 * is a TrashNoteCard whose two buttons call back with that row's note. Nothing is changed here:
 * restore, permanent delete and empty trash all go to the caller's callbacks. The screen only
 * updates after an action when the caller passes a new trashNotes list.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.NoteEntity
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette

/**
 * Lists the trashed notes, each with restore and delete-for-good, and empties the whole trash.
 */
@Composable
fun TrashScreen(
    trashNotes: List<NoteEntity>,
    currentTheme: InkpadPalette,
    strings: Strings,
    onBack: () -> Unit,
    onRestore: (NoteEntity) -> Unit,
    onDeletePermanently: (NoteEntity) -> Unit,
    onEmptyTrash: () -> Unit
) {
    // The whole screen is painted with the current palette's paper colour, under both the empty
    // state and the list.
    Column(modifier = Modifier.fillMaxSize().background(currentTheme.paperBackground)) {
        // The trailing block passes the empty-trash button into SettingsTopBar next to the title.
        SettingsTopBar(title = strings.navTrash, theme = currentTheme, onBack = onBack) {
            // Nothing to empty when the trash holds no notes.
            if (trashNotes.isNotEmpty()) {
                TextButton(onClick = onEmptyTrash) {
                    // The label uses the palette's headerContentColor rather than its text colour.
                    Text(strings.btnEmptyTrash, color = currentTheme.headerContentColor)
                }
            }
        }

        // An empty list shows a centred placeholder instead of an empty LazyColumn.
        if (trashNotes.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon is decorative, so it has a null description and screen readers read
                    // only the message below. Its 60% alpha keeps it fainter than the text.
                    Icon(
                        imageVector = Icons.Default.DeleteOutline,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = currentTheme.subtitleColor.copy(alpha = 0.6f)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The message is centred so it wraps evenly when a translation runs to several
                    // lines.
                    Text(
                        text = strings.msgTrashEmpty,
                        color = currentTheme.subtitleColor,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // The list is lazy, so only the cards on screen are composed, however large the trash
            // grows.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp)
            ) {
                // Keying by id ties each row to its note rather than its position, so a restored
                // or deleted note takes its own row with it. The ids are Room primary keys, which
                // keeps keys unique; LazyColumn throws on duplicate keys.
                items(items = trashNotes, key = { it.id }) { note ->
                    TrashNoteCard(
                        note = note,
                        theme = currentTheme,
                        strings = strings,
                        onRestore = { onRestore(note) },
                        onDeletePermanently = { onDeletePermanently(note) }
                    )
                }
            }
        }
    }
}

/**
 * One trashed note: title, preview and its two actions. The buttons' descriptions carry the title
 * so that each note's buttons can be told apart.
 */
@Composable
private fun TrashNoteCard(
    note: NoteEntity,
    theme: InkpadPalette,
    strings: Strings,
    onRestore: () -> Unit,
    onDeletePermanently: () -> Unit
) {
    // The 6dp vertical padding sits outside the card, so neighbouring cards are 12dp apart.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(8.dp),
        color = theme.cardBackground,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 4.dp)) {
            // A blank title shows "Untitled", and a long one stops after two lines with an
            // ellipsis.
            Text(
                text = note.title.ifBlank { "Untitled" },
                color = theme.textColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The spacer and preview appear only when the content has non-whitespace text. trim
            // drops leading blank lines, so "\n\nBuy milk" previews as "Buy milk".
            if (note.content.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = note.content.trim(),
                    color = theme.subtitleColor,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Both actions sit together at the right edge under the text.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // The description joins the button label and the raw title, for example "Restore
                // Groceries". It uses note.title itself, not the "Untitled" shown above.
                TextButton(
                    onClick = onRestore,
                    modifier = Modifier.semantics { contentDescription = "${strings.btnRestore} ${note.title}" }
                ) {
                    Text(strings.btnRestore, color = theme.accentColor)
                }
                TextButton(
                    onClick = onDeletePermanently,
                    modifier = Modifier.semantics { contentDescription = "${strings.btnHardDelete} ${note.title}" }
                ) {
                    // Delete is coloured from MaterialTheme's error colour rather than the
                    // palette, so it follows the Material colour scheme on every palette.
                    Text(strings.btnHardDelete, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
