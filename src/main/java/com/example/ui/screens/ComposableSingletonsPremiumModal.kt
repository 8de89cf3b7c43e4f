/*
 * Holds prebuilt composable lambdas for PremiumModal: a standalone badge label, the body of the
 * current-plan card and a button label. Each value is created once when the object is initialised
 * and passed in as a slot, so the modal does not rebuild these lambdas. The card body stacks a
 * header row over a description, and the header row puts the plan name on the left and a coloured
 * badge on the right.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lambda-memoizations of [PremiumModal], separated to reduce method size.
 */
internal object ComposableSingletonsPremiumModal {
  /**
   * Lambda-memoization of content in [PremiumModal] to reduce method length.
   */
  internal val planBadgeLabel: @Composable () -> Unit = { Text("AKTİF", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontWeight = FontWeight.Bold) }

  /**
   * Lambda-memoization of content in [PremiumModal] to reduce method length.
   */
  internal val premiumCardContent: @Composable ColumnScope.() -> Unit = {
      Column(modifier = Modifier.padding(16.dp)) {
          // Vertical centring lines up the 16sp title with the shorter badge, whose text is only
          // 11sp.
          Row(verticalAlignment = Alignment.CenterVertically) {
              Text("Mevcut Plan: Plus Pro Edition", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Color(0xFF795548))
              // A weight of 1f takes all the width left over in the row, which pushes the badge to
              // the trailing edge.
              Spacer(modifier = Modifier.weight(1f))
              // The rounded Surface gives the badge its fill; its Text uses the same text and
              // styling as planBadgeLabel.
              Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFF4CAF50)) {
                  Text("AKTİF", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontWeight = FontWeight.Bold)
              }
          }
          // This 8dp gap keeps the header row apart from the description below it.
          Spacer(modifier = Modifier.height(8.dp))
          Text("Sınırsız bulut senkronizasyonu, sıfır reklam ve yapay zeka asistanı tam kapasitede çalışıyor.", fontSize = 13.sp, color = Color(0xFF5D4037))
      }
  }

  /**
   * Lambda-memoization of label in [PremiumModal] to reduce method length.
   */
  internal val returnToNotesLabel: @Composable RowScope.() -> Unit = { Text("Anladım, Not Defterine Dön") }
}
