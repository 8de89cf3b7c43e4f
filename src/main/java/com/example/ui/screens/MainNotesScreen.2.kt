package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.localization.Strings
import com.example.ui.theme.InkpadPalette
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainNotesScreen(
    notes: List<Note>,
    selectedCategoryId: Long?,
    searchQuery: String,
    folderPass: FolderPass,
    isSyncing: Boolean,
    onSearchChange: (String) -> Unit,
    onSelectCategory: (Long?) -> Unit,
    onAddOrEditNote: (Note?) -> Unit,
    onToggleFavorite: (Note) -> Unit,
    onDeleteNote: (Note) -> Unit,
    onPinNote: (Note) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenDrawingFullscreen: (String, String) -> Unit,
    theme: InkpadPalette = PaperLight,
    strings: Strings = ENGLISH_STRINGS,
    modifier: Modifier = Modifier
) {
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // The drawer's open and close are suspend calls, so they need a scope bound to this
    // composition.
    val scope = rememberCoroutineScope()

    // Top Bar Header Actions
    var isSearchActive by remember { mutableStateOf(false) }
    // This flag drives the overflow DropdownMenu. Dismissing the menu or choosing any item sets it
    // back to false.
    var showTopOverflow by remember { mutableStateOf(false) }

    // Choosing a category in the drawer forwards the id first, then closes the drawer.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            InkpadDrawerSheet(
                selectedCategoryId = selectedCategoryId,
                onSelectCategory = {
                    onSelectCategory(it)
                    scope.launch { drawerState.close() }
                },
                folderPass = folderPass,
                theme = theme,
                strings = strings
            )
        },
        modifier = modifier
    ) {
        // The "oled" and "dark" themes fill the body with cardBg, while every other theme uses
        // outerBg.
        Scaffold(
            containerColor = if (theme.id == "oled" || theme.id == "dark") theme.cardBg else theme.outerBg,
            topBar = {
                TopAppBar(
                    title = {
                        if (isSearchActive) {
                            // Container and indicator colours are transparent so the field blends
                            // into the header bar. Text and cursor take the header content colour
                            // so they stay readable on headerBg.
                            TextField(
                                value = searchQuery,
                                onValueChange = onSearchChange,
                                placeholder = { SearchPlaceholderText(strings, theme) },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedTextColor = theme.headerContentColor,
                                    unfocusedTextColor = theme.headerContentColor,
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                    cursorColor = theme.headerContentColor
                                ),
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            Column {
                                Text(
                                    text = strings.appTitle,
                                    color = theme.headerContentColor,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 20.sp
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        if (isSearchActive) {
                            // The query is emptied before search mode closes, so closing search
                            // never leaves the list filtered by a hidden query.
                            IconButton(onClick = { clearSearch(onSearchChange) { isSearchActive = it } }) {
                                CloseIcon(theme)
                            }
                        } else {
                            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                MenuIcon(theme)
                            }
                        }
                    },
                    actions = {
                        if (!isSearchActive) {
                            IconButton(onClick = { activateSearch { isSearchActive = it } }) {
                                SearchIcon(theme)
                            }
                        }

                        // Always-Present Cloud Sync Status Badge in the header
                        if (isSyncing) {
                            // While a sync runs, the badge shows a spinner and tapping it does
                            // nothing. The cloud sync screen is still reachable from the overflow
                            // menu's item.
                            IconButton(onClick = {}) {
                                SyncStatusIcon(isSyncing, theme, strings)
                            }
                        } else {
                            IconButton(onClick = onOpenCloudSync) {
                                SyncStatusIcon(isSyncing, theme, strings)
                            }
                        }

                        // Options overflow menu
                        IconButton(onClick = { showOverflow { showTopOverflow = it } }) {
                            MoreIcon(theme)
                        }
                        DropdownMenu(
                            expanded = showTopOverflow,
                            onDismissRequest = { hideOverflow { showTopOverflow = it } }
                        ) {
                            OverflowMenuItems(onOpenCloudSync, onOpenThemes, onOpenSettings, strings) { showTopOverflow = it }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = theme.headerBg,
                        titleContentColor = theme.headerContentColor
                    )
                )
            },
            floatingActionButton = {
                Column(
                    horizontalAlignment = Alignment.End
                ) {
                    // Passing null asks for a new note. Grid items pass their own note to edit it.
                    FloatingActionButton(
                        onClick = { onAddOrEditNote(null) },
                        containerColor = theme.fabColor,
                        contentColor = Color.White
                    ) {
                        // This content description comes from strings, while the header icons use
                        // fixed English labels.
                        AddIcon(strings)
                    }
                }
            }
        ) { innerPadding ->
            // Dynamic bottom clearance so the last notes stay clear of the FAB
            val bottomClearance = 76.dp + innerPadding.calculateBottomPadding()

            // Only the top inset is applied here. The grid adds its own bottom clearance, so the
            // empty state centres in the full height down to the screen edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = innerPadding.calculateTopPadding())
            ) {
                if (notes.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyStateContent(strings, theme)
                    }
                } else {
                    // The bottom padding is 76.dp plus the scaffold's bottom inset. With a 24.dp
                    // inset that is 100.dp, which keeps the last row above the FAB. It is set as
                    // modifier padding, so the grid's viewport itself ends there.
                    LazyVerticalStaggeredGrid(
                        columns = StaggeredGridCells.Fixed(2),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomClearance),
                        verticalItemSpacing = 16.dp,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Keys tie each grid cell to its note's id, so item state follows the note
                        // when the list reorders. Ids must be unique, since the lazy grid rejects
                        // duplicate keys.
                        items(items = notes, key = { it.id }) { note ->
                            NoteGridItem(
                                note,
                                theme,
                                { onAddOrEditNote(note) },
                                { onDeleteNote(note) },
                                { onToggleFavorite(note) },
                                { onPinNote(note) }
                            ) {
                                // Only notes with an image open fullscreen. A null or empty
                                // imageUri makes this tap do nothing, and the note's content goes
                                // along as the second argument.
                                if (!note.imageUri.isNullOrEmpty()) {
                                    onOpenDrawingFullscreen(note.imageUri, note.content)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MenuIcon(theme: InkpadPalette) = Icon(Icons.Default.Menu, "Menu", tint = theme.headerContentColor)

@Composable
fun CloseIcon(theme: InkpadPalette) = Icon(Icons.Default.Close, "Close", tint = theme.headerContentColor)

@Composable
fun SearchIcon(theme: InkpadPalette) = Icon(Icons.Default.Search, "Search", tint = theme.headerContentColor)

@Composable
fun MoreIcon(theme: InkpadPalette) = Icon(Icons.Default.MoreVert, "More", tint = theme.headerContentColor)

@Composable
fun AddIcon(strings: Strings) = Icon(Icons.Default.Add, strings.addNote)

@Composable
fun SearchPlaceholderText(strings: Strings, theme: InkpadPalette) = Text(strings.searchPlaceholder, color = theme.headerContentColor.copy(alpha = 0.7f), fontSize = 15.sp)

@Composable
fun SyncStatusIcon(isSyncing: Boolean, theme: InkpadPalette, strings: Strings) {
    // The spinner is sized to 20.dp with a 2.dp stroke so it fits inside the icon button.
    if (isSyncing) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = theme.headerContentColor, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.CloudDone, strings.sync, tint = theme.headerContentColor)
    }
}

@Composable
fun ColumnScope.OverflowMenuItems(
    onOpenCloudSync: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit,
    strings: Strings,
    setShowTopOverflow: (Boolean) -> Unit
) {
    DropdownMenuItem(
        text = { SyncNowLabel(strings) },
        onClick = remember(onOpenCloudSync) { { syncNowClick(onOpenCloudSync, setShowTopOverflow) } },
        leadingIcon = { CloudSyncIcon() }
    )
    DropdownMenuItem(
        text = { ThemesLabel(strings) },
        onClick = remember(onOpenThemes) { { themesClick(onOpenThemes, setShowTopOverflow) } },
        leadingIcon = { PaletteIcon() }
    )
    DropdownMenuItem(
        text = { SettingsLabel(strings) },
        onClick = remember(onOpenSettings) { { settingsClick(onOpenSettings, setShowTopOverflow) } },
        leadingIcon = { SettingsGearIcon() }
    )
}

@Composable
fun SyncNowLabel(strings: Strings) = Text(strings.syncNow)

@Composable
fun ThemesLabel(strings: Strings) = Text(strings.themes)

@Composable
fun SettingsLabel(strings: Strings) = Text(strings.settings)

/**
 * The order is fixed: the query is reset to "" first, then search mode turns off.
 */
fun clearSearch(onSearchChange: (String) -> Unit, setySearchActive: (Boolean) -> Unit) {
    onSearchChange("")
    setySearchActive(false)
}

fun activateSearch(setySearchActive: (Boolean) -> Unit) = setySearchActive(true)

fun showOverflow(setShowTopOverflow: (Boolean) -> Unit) = setShowTopOverflow(true)

fun hideOverflow(setShowTopOverflow: (Boolean) -> Unit) = setShowTopOverflow(false)

/**
 * The menu is hidden before the callback runs. The themes and settings handlers below follow the
 * same order.
 */
fun syncNowClick(onOpenCloudSync: () -> Unit, setShowTopOverflow: (Boolean) -> Unit) {
    setShowTopOverflow(false)
    onOpenCloudSync()
}

fun themesClick(onOpenThemes: () -> Unit, setShowTopOverflow: (Boolean) -> Unit) {
    setShowTopOverflow(false)
    onOpenThemes()
}

fun settingsClick(onOpenSettings: () -> Unit, setShowTopOverflow: (Boolean) -> Unit) {
    setShowTopOverflow(false)
    onOpenSettings()
}
