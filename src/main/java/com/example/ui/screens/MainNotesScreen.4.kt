package com.example.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.NoteEntity
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.text.trim

// Builds the row for one note: icon, title, preview, tag, date, and the overflow menu.
@Composable
private fun NoteRowItem(
    note: NoteEntity,
    theme: InkpadPalette,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    strings: Strings,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    onMoveToTrash: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveToFolder: () -> Unit
) {
    // The long press and the button both open this menu, and every item closes it after running
    // its callback.
    val showMenu = remember { mutableStateOf(false) }

    // The label is computed once per updatedAt value, so a row left on screen keeps the same
    // format as time passes until the note is saved again.
    val formattedDate = remember(note.updatedAt) {
        // currentYear must be read before timeInMillis is overwritten, because the same Calendar
        // instance is then reused to get the note's year.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        calendar.timeInMillis = note.updatedAt
        val year = calendar.get(Calendar.YEAR)
        
        // Check if modified within the last 24 hours
        val now = System.currentTimeMillis()
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. This is a rolling window rather than a calendar
        // day, so a note edited yesterday at 23:00 still shows only its time at 09:00 today. A
        // timestamp in the future also gives a negative difference and lands here.
        if (now - note.updatedAt < 24 * 60 * 60 * 1000) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(note.updatedAt))
        } else {
            // Check if same year
            if (year == currentYear) {
                // The pattern gives a result like "5. Mar", with the month name taken from the
                // default locale.
                SimpleDateFormat("d. MMM", Locale.getDefault()).format(Date(note.updatedAt))
            } else {
                SimpleDateFormat("d. MMM yyyy", Locale.getDefault()).format(Date(note.updatedAt))
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = { showMenu.value = true }
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leading icon, tinted with the accent colour when pinned
        Icon(
            imageVector = if (note.isChecklist) Icons.Default.Checklist else Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (note.isPinned) theme.accentColor else theme.subtitleColor
        )

        Spacer(modifier = Modifier.width(14.dp))

        // Weight 1 lets the text column take the leftover width, which keeps the date and the menu
        // button pinned to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (note.isPinned) {
                    Icon(
                        Icons.Default.PushPin,
                        contentDescription = "Pinned",
                        modifier = Modifier.size(15.dp).rotate(45f),
                        tint = theme.accentColor
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                }
                Text(
                    text = note.title.ifBlank { "Untitled" },
                    color = theme.textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // The spacer sits inside the check so that a hidden or blank preview leaves no empty
            // gap.
            if (showContentPreview && note.content.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = note.content.trim(),
                    color = theme.subtitleColor,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // As with the preview, the spacer and chip are skipped entirely when there is no tag.
            if (note.tag.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = theme.accentColor.copy(alpha = 0.15f)
                ) {
                    Text(
                        text = "#${note.tag}",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = theme.accentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        
        Spacer(modifier = Modifier.width(8.dp))
        
        if (showLastModified) {
            Text(
                text = formattedDate,
                color = theme.subtitleColor,
                fontSize = 13.sp
            )
        }

        Spacer(modifier = Modifier.width(4.dp))

        // Overflow menu, opened by long press or by the button
        androidx.compose.foundation.layout.Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { showMenu.value = true },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "Actions",
                    modifier = Modifier.size(18.dp),
                    tint = theme.subtitleColor
                )
            }

            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false }
            ) {
                DropdownMenuItem(
                    text = { Text(if (note.isPinned) strings.unpinNote else strings.pinNote, fontSize = 14.sp) },
                    onClick = {
                        onTogglePin()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.PushPin, contentDescription = null, modifier = Modifier.size(18.dp).rotate(45f)) }
                )
                DropdownMenuItem(
                    text = { Text(strings.moveToFolder, fontSize = 14.sp) },
                    onClick = {
                        onMoveToFolder()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
                DropdownMenuItem(
                    text = { Text(strings.duplicateNote, fontSize = 14.sp) },
                    onClick = {
                        onDuplicate()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.FileCopy, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
                // The error colour marks this item as the destructive action.
                DropdownMenuItem(
                    text = { Text(strings.moveToTrash, fontSize = 14.sp, color = MaterialTheme.colorScheme.error) },
                    onClick = {
                        onMoveToTrash()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) }
                )
            }
        }
    }
}
