/*
 * Builds the settings screen from values and callbacks supplied by the caller, and keeps almost no
 * state of its own. SettingsScreen lays out sections for account and sync, appearance, list
 * options, the editor, the PIN lock, language, and data export and import, using the row, chip,
 * header and divider helpers defined below it. Switches and language chips call their callbacks at
 * once. Font family and size are held as pending choices until the apply button sends both.
 * Exporting to a chosen file and importing go through the system document pickers, whose results
 * reach the caller as Uris. SettingsTopBar also serves the note editor as its header.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.localization.AppLanguage
import com.example.localization.Strings
import com.example.ui.theme.InkpadFont
import com.example.ui.theme.InkpadPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The sizes offered by the font size chooser, in sp.
private val settingsFontSizes = listOf(12, 14, 16, 18, 20, 24)

/**
 * The settings screen. Every value comes from the caller and every change goes out through its
 * callback; only the font choice waiting for the apply button is held here.
 */
@Composable
fun SettingsScreen(
    currentTheme: InkpadPalette,
    currentFont: InkpadFont,
    fontSize: Int,
    linedPaperEnabled: Boolean,
    strikethroughEnabled: Boolean,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    autoSyncEnabled: Boolean,
    isPinLockEnabled: Boolean,
    userEmail: String,
    isLoggedIn: Boolean,
    lastSyncTime: Long,
    strings: Strings,
    currentLanguage: AppLanguage,
    onBack: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenPremium: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onSyncNow: () -> Unit,
    onToggleAutoSync: (Boolean) -> Unit,
    onToggleLinedPaper: (Boolean) -> Unit,
    onToggleStrikethrough: (Boolean) -> Unit,
    onToggleLastModified: (Boolean) -> Unit,
    onToggleContentPreview: (Boolean) -> Unit,
    onFontChange: (InkpadFont) -> Unit,
    onFontSizeChange: (Int) -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    onPinLockToggle: (Boolean) -> Unit,
    onExportZip: () -> Unit,
    onExportToUri: (Uri) -> Unit,
    onImportZip: (Uri) -> Unit
) {
    // Font family and size are picked first and take effect with the apply button. Keyed on the
    // caller's values, so an applied change resets the pending choice to it.
    var pendingFont by remember(currentFont) { mutableStateOf(currentFont) }
    // If the current size is not one of the offered sizes, say 15, no size chip is selected until
    // one is tapped, and apply then sends the tapped size.
    var pendingFontSize by remember(fontSize) { mutableStateOf(fontSize) }

    // A backed-out picker returns null, and nothing is exported or imported then.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri: Uri? ->
        if (uri != null) onExportToUri(uri)
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) onImportZip(uri)
    }

    // innerPadding is applied before the scroll, so the content scrolls below the top bar instead
    // of under it.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { SettingsTopBar(title = strings.navSettings, theme = currentTheme, onBack = onBack) },
        bottomBar = ComposableSingletonsSettingsScreen.emptyBottomBar,
        snackbarHost = ComposableSingletonsSettingsScreen.emptySnackbarHost,
        floatingActionButton = ComposableSingletonsSettingsScreen.emptyFloatingActionButton,
        containerColor = currentTheme.paperBackground
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // Account
            SettingsSectionHeader(strings.settingsTitle, currentTheme)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = currentTheme.accentColor
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The email is shown only when the user is logged in and the email is not
                    // blank. Otherwise the sign-in label is shown, on one line with an ellipsis.
                    Text(
                        text = if (isLoggedIn && userEmail.isNotBlank()) userEmail else strings.settingsGoogleAuth,
                        color = currentTheme.textColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // 0 means no sync has happened yet, so no time is shown.
                    if (lastSyncTime > 0L) {
                        // lastSyncTime is read as epoch milliseconds and printed as day.month.year
                        // hours:minutes in the device's default locale and time zone. The
                        // formatter is built anew on each recomposition.
                        Text(
                            text = "${strings.msgLastSynced}: " +
                                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastSyncTime)),
                            color = currentTheme.subtitleColor,
                            fontSize = 12.sp
                        )
                    }
                }
                OutlinedButton(onClick = onSyncNow) {
                    Icon(
                        Icons.Default.Sync,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = currentTheme.accentColor
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(strings.btnSyncNow, color = currentTheme.accentColor, fontSize = 13.sp)
                }
            }
            SettingsEntryRow(
                title = strings.settingsCloudSync,
                subtitle = strings.settingsGDriveBackup,
                icon = Icons.Default.Cloud,
                theme = currentTheme,
                onClick = onOpenCloudSync
            )
            SettingsSwitchRow(
                title = strings.settingsAutoSync,
                subtitle = strings.settingsAutoSyncDesc,
                checked = autoSyncEnabled,
                theme = currentTheme,
                onCheckedChange = onToggleAutoSync
            )
            SettingsEntryRow(
                title = strings.settingsPremiumFeatures,
                subtitle = strings.settingsProPlan,
                icon = Icons.Default.WorkspacePremium,
                theme = currentTheme,
                onClick = onOpenPremium
            )
            SettingsDivider(currentTheme)

            // Appearance
            SettingsSectionHeader(strings.settingsAppearance, currentTheme)
            // The subtitle shows the palette's name as it is.
            SettingsEntryRow(
                title = strings.settingsTheme,
                subtitle = currentTheme.name,
                icon = Icons.Default.Palette,
                theme = currentTheme,
                onClick = onOpenThemes
            )
            SettingsLabel(strings.settingsFontFamily, currentTheme)
            SettingsChipRow {
                // selected compares against pendingFont, so the check mark follows the tap before
                // the change is applied.
                InkpadFont.entries.forEach { font ->
                    SettingsChip(
                        label = font.displayName,
                        selected = font == pendingFont,
                        theme = currentTheme,
                        onClick = { pendingFont = font }
                    )
                }
            }
            SettingsLabel(strings.settingsFontSize, currentTheme)
            SettingsChipRow {
                settingsFontSizes.forEach { size ->
                    SettingsChip(
                        label = size.toString(),
                        selected = size == pendingFontSize,
                        theme = currentTheme,
                        onClick = { pendingFontSize = size }
                    )
                }
            }
            // Sends the pending font first and the pending size second, both on every press, even
            // when neither one changed.
            Button(
                onClick = {
                    onFontChange(pendingFont)
                    onFontSizeChange(pendingFontSize)
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = currentTheme.accentColor),
                content = ComposableSingletonsSettingsScreen.applyButtonLabel
            )
            SettingsDivider(currentTheme)

            // List options
            SettingsSectionHeader(strings.settingsListOptions, currentTheme)
            SettingsSwitchRow(
                title = strings.settingsShowDate,
                checked = showLastModified,
                theme = currentTheme,
                onCheckedChange = onToggleLastModified
            )
            SettingsSwitchRow(
                title = strings.settingsShowContent,
                checked = showContentPreview,
                theme = currentTheme,
                onCheckedChange = onToggleContentPreview
            )
            SettingsDivider(currentTheme)

            // Note editor
            SettingsSectionHeader(strings.settingsNoteEditor, currentTheme)
            SettingsSwitchRow(
                title = strings.settingsLinedPaper,
                subtitle = strings.settingsLinedPaperDesc,
                checked = linedPaperEnabled,
                theme = currentTheme,
                onCheckedChange = onToggleLinedPaper
            )
            SettingsSwitchRow(
                title = strings.settingsStrikethrough,
                subtitle = strings.settingsStrikethroughDesc,
                checked = strikethroughEnabled,
                theme = currentTheme,
                onCheckedChange = onToggleStrikethrough
            )
            SettingsDivider(currentTheme)

            // Security
            SettingsSwitchRow(
                title = strings.settingsPinLock,
                subtitle = strings.settingsPinLockDesc,
                checked = isPinLockEnabled,
                theme = currentTheme,
                onCheckedChange = onPinLockToggle
            )
            SettingsDivider(currentTheme)

            // Language
            SettingsSectionHeader(strings.settingsLanguage, currentTheme)
            SettingsChipRow {
                // Unlike the font chips, a language chip applies at once. It shows the enum
                // constant's name, not a translated label.
                AppLanguage.entries.forEach { language ->
                    SettingsChip(
                        label = language.name,
                        selected = language == currentLanguage,
                        theme = currentTheme,
                        onClick = { onLanguageChange(language) }
                    )
                }
            }
            SettingsDivider(currentTheme)

            // Export and import
            SettingsSectionHeader(strings.settingsImportExport, currentTheme)
            // This row calls onExportZip directly, with no file picker; the next row lets the user
            // choose where the zip is written.
            SettingsEntryRow(
                title = strings.btnExportData,
                icon = Icons.Default.Download,
                theme = currentTheme,
                onClick = onExportZip
            )
            // Opens the create-document picker for the zip type with notes_backup.zip as the
            // suggested name; a picked Uri goes to onExportToUri.
            SettingsEntryRow(
                title = strings.descExportData,
                icon = Icons.Default.SaveAs,
                theme = currentTheme,
                onClick = { exportLauncher.launch("notes_backup.zip") }
            )
            SettingsEntryRow(
                title = strings.btnImportData,
                subtitle = strings.descImportData,
                icon = Icons.Default.Upload,
                theme = currentTheme,
                onClick = { importLauncher.launch(arrayOf("application/zip", "*/*")) }
            )
        }
    }
}

// Header bar of the secondary screens: a back arrow, the title and the screen's own actions on the
// theme's header colour.
@Composable
internal fun SettingsTopBar(
    title: String,
    theme: InkpadPalette,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The Surface spans the full width in the header colour, and its shadow separates it from the
    // content below.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = theme.headerColor,
        shadowElevation = 4.dp
    ) {
        // statusBarsPadding keeps the row below the system status bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = theme.headerContentColor
                )
            }
            // weight(1f) makes the title fill the space between the arrow and the actions, so the
            // actions stay at the end even when the title is empty, as in the note editor.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
                color = theme.headerContentColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // actions runs in this Row's scope, so callers can use weight or vertical alignment
            // inside it.
            actions()
        }
    }
}

/**
 * Section heading in the accent colour; its 16 dp top padding opens a gap after the previous
 * divider.
 */
@Composable
private fun SettingsSectionHeader(text: String, theme: InkpadPalette) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        color = theme.accentColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Label above a chip row, in the body text colour and without a bottom gap.
 */
@Composable
private fun SettingsLabel(text: String, theme: InkpadPalette) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp),
        color = theme.textColor,
        fontSize = 15.sp
    )
}

/**
 * A thin line in the ruled-line colour at 60 percent opacity, with 8 dp of space above it.
 */
@Composable
private fun SettingsDivider(theme: InkpadPalette) {
    HorizontalDivider(
        modifier = Modifier.padding(top = 8.dp),
        color = theme.ruledLineColor.copy(alpha = 0.6f)
    )
}

// A row with its label and a switch. The row and the switch each toggle the value.
@Composable
private fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    theme: InkpadPalette,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null
) {
    // The row sends the opposite of checked, and the switch sends its new value. Nothing is held
    // here, so the switch moves only after the caller passes the new checked value back.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = theme.textColor, fontSize = 15.sp)
            if (subtitle != null) {
                Text(text = subtitle, color = theme.subtitleColor, fontSize = 12.sp)
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = theme.accentColor
            )
        )
    }
}

// A tappable row leading to another screen, dialog or action.
@Composable
private fun SettingsEntryRow(
    title: String,
    icon: ImageVector,
    theme: InkpadPalette,
    onClick: () -> Unit,
    subtitle: String? = null
) {
    // The whole row, padding included, is the click target. The icon is decorative and has no
    // content description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = theme.accentColor)
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = theme.textColor, fontSize = 15.sp)
            if (subtitle != null) {
                Text(text = subtitle, color = theme.subtitleColor, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun SettingsChipRow(content: @Composable () -> Unit) {
    // FlowRow moves chips to the next line when they no longer fit the width, keeping them 8 dp
    // apart.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}

// The chosen chip is filled with the accent tint and carries a check mark.
@Composable
private fun SettingsChip(label: String, selected: Boolean, theme: InkpadPalette, onClick: () -> Unit) {
    // An unselected chip gets a null leadingIcon and so has no icon slot; only the chosen chip
    // shows the check mark at its front.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = if (selected) {
            { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
        } else {
            null
        },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = theme.textColor,
            selectedContainerColor = theme.accentColor.copy(alpha = 0.2f),
            selectedLabelColor = theme.textColor,
            selectedLeadingIconColor = theme.accentColor
        )
    )
}
