package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda-memoizations of [NoteEditorScreen], separated to reduce method size.
 */
internal object ComposableSingletonsNoteEditorScreen {
  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val pushPinIcon: @Composable () -> Unit = { Icon(Icons.Default.PushPin, contentDescription = null) }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val moveIcon: @Composable () -> Unit = { Icon(Icons.Default.DriveFileMove, contentDescription = null) }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val labelIcon: @Composable () -> Unit = { Icon(Icons.Default.Label, contentDescription = null) }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val copyIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, contentDescription = null) }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val textFieldsIcon: @Composable () -> Unit = { Icon(Icons.Default.TextFields, contentDescription = null) }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val emptyFolderDialogConfirmButton: @Composable () -> Unit = {  }

  /**
   * Lambda-memoization of content in [NoteEditorScreen] to reduce method length.
   */
  internal val emptyTagDialogConfirmButton: @Composable () -> Unit = {  }

  /**
   * Lambda-memoization of label in [NoteEditorScreen] to reduce method length.
   */
  internal val noLabelButtonLabel: @Composable RowScope.() -> Unit = { Text("— Etiketsiz / Ohne Etikett —") }
}
