package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.NoteEntity
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette

@Composable
private fun NoteTagText(note: NoteEntity, theme: InkpadPalette) {
    // An empty tag still takes up room: 6dp of padding on each side and 2dp above and below.
    Text(
        text = note.tag,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = theme.accentColor,
        fontSize = 10.sp
    )
}

@Composable
private fun MoreIcon(theme: InkpadPalette) {
    Icon(Icons.Default.MoreVert, "More", modifier = Modifier.size(20.dp), tint = theme.subtitleColor)
}

// Each item closes the menu before running its action.
@Composable
private fun NoteRowMenuItems(
    note: NoteEntity,
    strings: Strings,
    showMenu: MutableState<Boolean>,
    onTogglePin: () -> Unit,
    onMoveToFolder: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveToTrash: () -> Unit
) {
    // The label follows note.isPinned, so one callback serves both pin and unpin, and the icon
    // stays PushPin in either state. The icons pass a null description because each item's text
    // already names it.
    DropdownMenuItem(text = { Text(if (note.isPinned) strings.unpin else strings.pin) }, onClick = { showMenu.value = false; onTogglePin() }, leadingIcon = { Icon(Icons.Default.PushPin, null, modifier = Modifier.size(18.dp)) })
    DropdownMenuItem(text = { Text(strings.moveToFolder) }, onClick = { showMenu.value = false; onMoveToFolder() }, leadingIcon = { Icon(Icons.Default.Description, null, modifier = Modifier.size(18.dp)) })
    DropdownMenuItem(text = { Text(strings.makeCopy) }, onClick = { showMenu.value = false; onDuplicate() }, leadingIcon = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) })
    // Sets the trash action apart from the items above it.
    HorizontalDivider()
    // Only this item uses the error color, on both its text and icon tint, to mark it as the
    // destructive action.
    DropdownMenuItem(text = { Text(strings.moveToTrash, color = MaterialTheme.colorScheme.error) }, onClick = { showMenu.value = false; onMoveToTrash() }, leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) })
}
