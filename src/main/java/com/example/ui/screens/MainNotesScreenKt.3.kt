package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.localization.Strings

// Menu used to choose a destination folder for moving a note; the first entry
// moves the note out of any folder.
@Composable
fun MoveNoteMenu(
    note: NoteEntity,
    folders: List<FolderEntity>,
    strings: Strings,
    onMoveToFolder: (NoteEntity, Long?) -> Unit,
    noteToMove: MutableState<NoteEntity?>
) {
    Column {
        // Passing null as the folder id moves the note out of any folder rather than into one.
        TextButton(
            onClick = {
                onMoveToFolder(note, null)
                noteToMove.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("— ${strings.allNotes} (Klasörsüz) —")
        }
        // Each entry moves the `note` parameter, not `noteToMove.value`, so clearing the pending
        // note right after the move cannot change which note was moved.
        folders.forEach { folder ->
            TextButton(
                onClick = {
                    onMoveToFolder(note, folder.id)
                    noteToMove.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The icon has no content description because the folder name beside it already
                // labels the button.
                Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(folder.name)
            }
        }
    }
}

@Composable
fun CancelMoveButton(
    noteToMove: MutableState<NoteEntity?>,
    strings: Strings
) {
    // Cancel only clears the pending note and never calls a move.
    TextButton(onClick = { noteToMove.value = null }) {
        Text(strings.cancel)
    }
}
