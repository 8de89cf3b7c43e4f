/*
 * The dialog keeps only the typed e-mail as its own state; login status, account, last sync time
 * and the syncing flag all come from the caller and change only when it passes new values. A tap
 * on link or sign out therefore changes nothing on screen until the caller recomposes with a new
 * isLoggedIn, and the sync button's spinner follows isSyncing rather than the tap itself.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.localization.Strings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Cloud account dialog. Logged out it asks for an e-mail to sign in with; logged in it shows the
 * account, the last sync time, sync now and sign out. Importing a ZIP is offered in both states.
 * The dialog stays open after each action; only the close button and outside taps dismiss it.
 */
@Composable
fun CloudSyncDialog(
    userEmail: String,
    isLoggedIn: Boolean,
    lastSyncTime: Long,
    isSyncing: Boolean,
    strings: Strings,
    onLogin: (String) -> Unit,
    onLogout: () -> Unit,
    onSync: () -> Unit,
    onImportZip: () -> Unit,
    onDismiss: () -> Unit
) {
    // Starts empty each time the dialog enters composition and is never filled from userEmail.
    var email by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = strings.settingsGDriveBackup) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // isLoggedIn alone chooses the half; userEmail is shown as given, even when blank.
                if (isLoggedIn) {
                    Text(
                        text = userEmail,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // 0 means no sync has happened yet.
                    val lastSynced = if (lastSyncTime == 0L) "-" else
                        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastSyncTime))
                    // Shows the label, a colon and either "-" or the time as day.month.year and
                    // 24-hour time, in the default locale and time zone.
                    Text(text = "${strings.msgLastSynced}: $lastSynced", fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Disabled while a sync runs, with a spinner beside the label.
                    Button(
                        onClick = onSync,
                        enabled = !isSyncing,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The spinner sits before the label inside the same button, so the label
                        // stays visible during a sync.
                        if (isSyncing) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Text(text = strings.btnSyncNow)
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // The dialog asks for no confirmation, so a single tap on sign out calls
                    // onLogout.
                    Text(text = strings.msgSignOutWarning, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = onLogout,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Only the label takes the error colour; the outlined button keeps its
                        // default look.
                        Text(text = strings.btnLogoutGoogle, color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    // Single line with the e-mail keyboard; nothing is checked as the user types.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = { Text(text = strings.placeholderGmailEx) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The address is checked by the caller, which reports a bad one.
                    Button(
                        onClick = { onLogin(email.trim()) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = strings.btnLinkGoogle)
                    }
                }
                // Import sits after the if, so its spacer and button follow whichever half was
                // built.
                Spacer(modifier = Modifier.height(12.dp))
                // onImportZip takes no arguments; the dialog passes nothing about which file to
                // read.
                OutlinedButton(
                    onClick = onImportZip,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.btnImportData)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Closing drops the typed address; nothing reaches onLogin without the link
                // button.
                Text(text = strings.btnCancel)
            }
        }
    )
}
