package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Lambda-memoizations of [SettingsScreen], separated to reduce method size.
 */
internal object ComposableSingletonsSettingsScreen {
  /**
   * Lambda-memoization of content in [SettingsScreen] to reduce method length.
   */
  internal val emptyBottomBar: @Composable () -> Unit = {  }

  /**
   * Lambda-memoization of content in [SettingsScreen] to reduce method length.
   */
  internal val emptySnackbarHost: @Composable () -> Unit = {  }

  /**
   * Lambda-memoization of label in [SettingsScreen] to reduce method length.
   */
  internal val applyButtonLabel: @Composable RowScope.() -> Unit = { Text("Uygula", color = Color.White) }

  /**
   * Lambda-memoization of content in [SettingsScreen] to reduce method length.
   */
  internal val emptyFloatingActionButton: @Composable () -> Unit = {  }
}
