/*
 * The typed name is the dialog's only state; the caller hears nothing until Create is tapped, and
 * Cancel, back or an outside tap close without calling onCreate.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.localization.Strings

/**
 * Asks for a folder name. Create stays disabled while the name is blank; it hands the trimmed name
 * to [onCreate] and then closes the dialog.
 */
@Composable
fun NewFolderDialog(
    strings: Strings,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit
) {
    // Example: "  Work " enables Create and reaches onCreate as "Work", while "   " keeps it
    // disabled; no check against existing folder names happens here.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = strings.addFolderTitle) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = { Text(text = strings.folderPlaceholder) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(name.trim())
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
