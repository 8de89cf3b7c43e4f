package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.localization.Strings

// The colours offered for a new tag, kept as "#RRGGBB" like TagEntity.colorHex. The first one is
// the default the zip import also gives a tag.
private val tagColorChoices = listOf("#3F51B5", "#F44336", "#FF9800", "#4CAF50", "#9C27B0", "#607D8B")

/** Turns a tag's "#RRGGBB" into a colour; a value that is not hex gives [fallback]. */
internal fun tagColor(colorHex: String, fallback: Color): Color =
    colorHex.removePrefix("#").toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: fallback

/**
 * Asks for a tag name and one of a few colours. Create stays disabled while the name is blank; it
 * hands the trimmed name and the chosen hex string to [onCreate] and then closes the dialog.
 */
@Composable
fun NewTagDialog(
    strings: Strings,
    onDismiss: () -> Unit,
    onCreate: (String, String) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var colorHex by remember { mutableStateOf(tagColorChoices.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = strings.addLabelTitle) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { Text(text = strings.labelPlaceholder) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    tagColorChoices.forEach { hex ->
                        // Each circle is described by its hex string; the chosen one gets a check
                        // mark.
                        val selected = hex == colorHex
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(tagColor(hex, Color.Gray))
                                .selectable(selected = selected, onClick = { colorHex = hex })
                                .semantics { contentDescription = hex },
                            contentAlignment = Alignment.Center
                        ) {
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(name.trim(), colorHex)
                    onDismiss()
                },
                enabled = name.isNotBlank()
            ) {
                Text(text = strings.btnCreate)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = strings.btnCancel)
            }
        }
    )
}
