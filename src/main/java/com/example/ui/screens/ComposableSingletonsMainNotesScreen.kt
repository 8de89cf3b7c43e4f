package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambda-memoizations of [MainNotesScreen], separated to reduce method size.
 */
internal object ComposableSingletonsMainNotesScreen {
  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val syncIcon: @Composable () -> Unit = { Icon(Icons.Default.Sync, contentDescription = null) }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val paletteIcon: @Composable () -> Unit = { Icon(Icons.Default.Palette, contentDescription = null) }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = null) }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val clearIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.Close,
          contentDescription = "Clear",
          modifier = Modifier.size(16.dp)
      )
  }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val emptyConfirmButton: @Composable () -> Unit = {  }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val pushPinIcon: @Composable () -> Unit = { Icon(Icons.Default.PushPin, contentDescription = null) }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val moveIcon: @Composable () -> Unit = { Icon(Icons.Default.DriveFileMove, contentDescription = null) }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val copyIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, contentDescription = null) }

  /**
   * Lambda-memoization of content in [MainNotesScreen] to reduce method length.
   */
  internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
}
