/*
 * Draws the drawer entirely from its parameters and holds no state: the selected folder and tag
 * arrive as selectedFolderId and selectedTag, and each tap goes out through a callback, so a
 * highlight moves only when the caller passes new values. Every entry goes through DrawerEntry,
 * which maps the palette onto NavigationDrawerItem colours, while the Folders and Labels titles go
 * through DrawerSectionHeader. Folders are matched by id and tags by name, and each tag's dot
 * takes its colour from tagColor with the accent colour as fallback.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.NewLabel
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FolderEntity
import com.example.data.model.TagEntity
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette

/**
 * Content of the navigation drawer: the account line, all notes, the folders and tags with their
 * create entries, then themes, settings, cloud sync, trash and the upgrade entry. Every entry only
 * calls its callback; closing the drawer is the caller's job.
 */
@Composable
fun InkpadDrawerContent(
    userEmail: String,
    isLoggedIn: Boolean,
    notesCount: Int,
    trashCount: Int,
    folders: List<FolderEntity>,
    tags: List<TagEntity>,
    selectedFolderId: Long?,
    selectedTag: String?,
    currentTheme: InkpadPalette,
    strings: Strings,
    onSelectAllNotes: () -> Unit,
    onFolderSelect: (Long) -> Unit,
    onTagSelect: (String) -> Unit,
    onCreateFolder: () -> Unit,
    onCreateTag: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenTrash: () -> Unit,
    onOpenUpgrade: () -> Unit
) {
    // The sheet can hold more entries than fit on screen, so the whole column scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(currentTheme.cardBackground)
            .verticalScroll(rememberScrollState())
    ) {
        // The header takes the palette's header colours, not the card background used behind the
        // entries.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = currentTheme.headerColor
        ) {
            // Padding belongs to the inner column, so the Surface colour runs to the drawer's
            // edges.
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
                Text(
                    text = strings.appTitle,
                    color = currentTheme.headerContentColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The e-mail shows only while logged in; otherwise the line invites to sign in.
                Text(
                    text = if (isLoggedIn && userEmail.isNotBlank()) userEmail else strings.settingsGoogleAuth,
                    color = currentTheme.headerContentColor.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // "All notes" is the selected entry while neither a folder nor a tag filters the list.
        DrawerEntry(
            label = strings.navAll,
            icon = Icons.Outlined.Description,
            selected = selectedFolderId == null && selectedTag == null,
            count = notesCount,
            theme = currentTheme,
            onClick = onSelectAllNotes
        )
        // Folders appear in the order the list is given; nothing here sorts them.
        DrawerSectionHeader(text = strings.navFolders, theme = currentTheme)
        // A folder is selected when its id equals selectedFolderId; a null selection matches none,
        // since folder ids are never null.
        folders.forEach { folder ->
            DrawerEntry(
                label = folder.name,
                icon = Icons.Filled.Folder,
                selected = folder.id == selectedFolderId,
                theme = currentTheme,
                onClick = { onFolderSelect(folder.id) }
            )
        }
        // The create row passes no selected flag, so it is never highlighted, and it carries no
        // badge.
        DrawerEntry(
            label = strings.addFolderTitle,
            icon = Icons.Filled.CreateNewFolder,
            theme = currentTheme,
            onClick = onCreateFolder
        )
        DrawerSectionHeader(text = strings.navLabels, theme = currentTheme)
        // Tags are compared with ==, so case matters here and two tags with the same name would
        // both be highlighted; the coloured dot takes the icon's place through leading.
        tags.forEach { tag ->
            DrawerEntry(
                label = tag.name,
                selected = tag.name == selectedTag,
                theme = currentTheme,
                onClick = { onTagSelect(tag.name) },
                leading = {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .background(tagColor(tag.colorHex, currentTheme.accentColor), CircleShape)
                    )
                }
            )
        }
        // Like the folder create row: never selected, no badge.
        DrawerEntry(
            label = strings.addLabelTitle,
            icon = Icons.Filled.NewLabel,
            theme = currentTheme,
            onClick = onCreateTag
        )
        // Separates the folder and tag filters above from the app entries below.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            color = currentTheme.ruledLineColor
        )
        // Themes, settings and cloud sync are plain entries: never selected and without a badge.
        DrawerEntry(
            label = strings.navThemes,
            icon = Icons.Filled.Palette,
            theme = currentTheme,
            onClick = onOpenThemes
        )
        DrawerEntry(
            label = strings.navSettings,
            icon = Icons.Filled.Settings,
            theme = currentTheme,
            onClick = onOpenSettings
        )
        DrawerEntry(
            label = strings.settingsCloudSync,
            icon = Icons.Filled.Cloud,
            theme = currentTheme,
            onClick = onOpenCloudSync
        )
        // Besides All notes this is the only entry with a count badge.
        DrawerEntry(
            label = strings.navTrash,
            icon = Icons.Filled.Delete,
            count = trashCount,
            theme = currentTheme,
            onClick = onOpenTrash
        )
        DrawerEntry(
            label = strings.settingsPremiumFeatures,
            icon = Icons.Filled.WorkspacePremium,
            theme = currentTheme,
            onClick = onOpenUpgrade
        )
    }
}

/**
 * Used for both the Folders and Labels titles so the two keep one style.
 */
@Composable
private fun DrawerSectionHeader(text: String, theme: InkpadPalette) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 28.dp, end = 28.dp, top = 16.dp, bottom = 4.dp),
        color = theme.subtitleColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// One drawer row. The count, when given, stands at the row's end; the selected row is tinted with
// the accent colour.
@Composable
private fun DrawerEntry(
    label: String,
    theme: InkpadPalette,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    selected: Boolean = false,
    count: Int? = null,
    leading: @Composable (() -> Unit)? = null
) {
    // When leading is given it replaces icon, which is how tag rows show their dot; with neither,
    // the item gets no icon. Only a null count hides the badge, so a count of 0 still shows "0".
    // Selected rows get the accent at 15% alpha behind them, while unselected rows stay
    // transparent over the drawer's card background.
    NavigationDrawerItem(
        label = { Text(text = label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
        icon = leading ?: icon?.let { { Icon(imageVector = it, contentDescription = null) } },
        badge = count?.let { { Text(text = it.toString(), fontSize = 13.sp) } },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = theme.accentColor.copy(alpha = 0.15f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = theme.accentColor,
            unselectedIconColor = theme.subtitleColor,
            selectedTextColor = theme.accentColor,
            unselectedTextColor = theme.textColor,
            selectedBadgeColor = theme.accentColor,
            unselectedBadgeColor = theme.subtitleColor
        )
    )
}
