/*
 * Fills the screen with a centred, read-only summary of the plan: an icon, a title row with a
 * badge, the plan card and a button. The paper background, the icon, the title text and the
 * button's container take their colours from the palette. The badge and the card keep fixed
 * colours, and the button's text is always white. The button is the one action on the screen, and
 * it calls onDismiss.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette

/**
 * Shows the active plan: a title with the plan badge, the plan card and a button back to the
 * notes. It only informs; there is nothing to buy here.
 */
@Composable
fun PremiumModal(
    currentTheme: InkpadPalette,
    strings: Strings,
    onDismiss: () -> Unit
) {
    // The Box fills the screen and centres the column. The 24 dp padding comes after the
    // background, so the paper colour still reaches every edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(currentTheme.paperBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon is decorative and has no content description; the title text below carries
            // the meaning.
            Icon(
                Icons.Default.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = currentTheme.accentColor
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The title and the badge share a row and are centred vertically against each other.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = strings.settingsPremiumFeatures,
                    color = currentTheme.textColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Same green badge as on the plan card.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF4CAF50),
                    content = ComposableSingletonsPremiumModal.planBadgeLabel
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The card's texts are brown, so it keeps the light amber of the list's status banner
            // in every theme.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1)),
                content = ComposableSingletonsPremiumModal.premiumCardContent
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The button spans the full width like the card above it, and its only action is
            // onDismiss.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = currentTheme.accentColor,
                    contentColor = Color.White
                ),
                content = ComposableSingletonsPremiumModal.returnToNotesLabel
            )
        }
    }
}
