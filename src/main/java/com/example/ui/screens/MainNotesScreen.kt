@file:JvmName("MainNotesScreenKt")

package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.localization.Strings
import com.example.ui.components.LinedPaperBackground
import com.example.ui.theme.InkpadPalette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.rotate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.text.trim
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import com.example.localization.LocalizationManager
import com.example.ui.theme.InkpadThemes

/**
 * List form of the screen. From back to front it layers the ruled paper, a column of header
 * surfaces with the note list or empty state, and two floating buttons. The move dialog is emitted
 * after the Box and only while noteToMove holds a note. onCreateNote receives true for a checklist
 * and false for a plain note, and onMoveToFolder receives null when the note should sit in no
 * folder.
 */
@Composable
fun MainNotesScreen(
    notes: List<NoteEntity>,
    folders: List<FolderEntity>,
    selectedFolderId: Long?,
    selectedTag: String?,
    searchQuery: String,
    theme: InkpadPalette,
    strings: Strings,
    isSyncing: Boolean,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    onOpenDrawer: () -> Unit,
    onSearchChange: (String) -> Unit,
    onNoteClick: (Long) -> Unit,
    onCreateNote: (Boolean) -> Unit,
    onTogglePin: (NoteEntity) -> Unit,
    onMoveToTrash: (NoteEntity) -> Unit,
    onDuplicateNote: (NoteEntity) -> Unit,
    onMoveToFolder: (NoteEntity, Long?) -> Unit,
    onClearFilters: () -> Unit,
    onOpenAiAssistant: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // These four holders are remembered here and passed down as MutableState objects rather than
    // values, so NotesTopBar, noteList, the FAB menu and the move dialog can all write them and
    // this screen recomposes. Being plain remember, they do not survive recreation of the
    // composition.
    val isSearchActive = remember { mutableStateOf(false) }
    val showFabMenu = remember { mutableStateOf(false) }
    val showTopOverflow = remember { mutableStateOf(false) }
    val noteToMove = remember { mutableStateOf<NoteEntity?>(null) }
    // True when either filter is set. If both a folder and a tag are selected,
    // SelectedFilterHeader names the folder and ignores the tag.
    val activeFilterInView = selectedFolderId != null || selectedTag != null
    Box(modifier = Modifier.fillMaxSize().background(theme.paperBackground)) {
        // Drawn first so every later child of the Box paints over it; the lines use the theme's
        // ruled colour at 60% opacity and are spaced 56.dp apart.
        LinedPaperBackground(
            lineColor = theme.ruledLineColor.copy(alpha = 0.6f),
            lineSpacing = 56.dp
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header surface casts a 4.dp shadow over the content below, and the top bar
            // inside applies the status-bar inset itself.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = theme.headerColor,
                shadowElevation = 4.dp
            ) {
                // The bar receives the search and overflow holders themselves, so its buttons
                // change flags owned by this screen.
                NotesTopBar(
                    onOpenDrawer = onOpenDrawer, theme = theme, searchQuery = searchQuery,
                    onSearchChange = onSearchChange, selectedFolderId = selectedFolderId,
                    folders = folders, strings = strings, selectedTag = selectedTag,
                    onOpenCloudSync = onOpenCloudSync, isSearchActiveState = isSearchActive,
                    isSyncing = isSyncing, showTopOverflowState = showTopOverflow,
                    onOpenThemes = onOpenThemes, onOpenSettings = onOpenSettings
                )
            }
            // The filter strip is composed only while a filter is active, so with no folder and no
            // tag the badge sits directly under the header.
            if (activeFilterInView) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.accentColor.copy(alpha = 0.15f)
                ) {
                    SelectedFilterHeader(
                        selectedFolderId = selectedFolderId, theme = theme,
                        folders = folders, strings = strings,
                        selectedTag = selectedTag, onClearFilters = onClearFilters
                    )
                }
            }
            // The badge strip is shown unconditionally, with fixed colours that do not follow the
            // theme.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF8E1)
            ) {
                ProBadge(strings = strings)
            }
            // An empty list shows the centred placeholder instead of the LazyColumn. Because the
            // Box uses fillMaxSize inside the Column, it takes whatever height the header surfaces
            // leave.
            if (notes.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.NoteAlt,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = theme.subtitleColor.copy(alpha = 0.6f)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = strings.msgNoNotes,
                            color = theme.subtitleColor,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // The 96.dp bottom padding lets the last row scroll above the floating buttons.
                // The create button is 58.dp tall and sits 24.dp from the bottom, 82.dp in total.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp)
                ) {
                    // noteList is an extension on LazyListScope, so rows are composed lazily.
                    // noteToMove is passed so a row's Move action can open the dialog below.
                    noteList(
                        notes, theme, showLastModified, showContentPreview, strings,
                        onNoteClick, onTogglePin, onMoveToTrash, onDuplicateNote, noteToMove
                    )
                }
            }
        }
        // Anchored bottom-left, opposite the create button. It opens the assistant directly, with
        // no menu.
        FloatingActionButton(
            onClick = onOpenAiAssistant,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, bottom = 24.dp)
                .size(52.dp),
            shape = CircleShape,
            containerColor = Color(0xFF7C3AED),
            contentColor = Color.White
        ) {
            // The icon supplies the button's content description from strings.
            AiAssistantIcon(strings = strings)
        }
        // Column anchored bottom-right. The animated create menu is placed above the main button,
        // so it expands upward when shown.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Fade only. Once the exit animation ends the buttons leave the composition, so they
            // take no space and cannot be tapped.
            AnimatedVisibility(
                visible = showFabMenu.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                createNoteButtons(
                    theme = theme,
                    onCreateNote = onCreateNote,
                    showFabMenu = showFabMenu,
                    strings = strings
                )
            }
            // Tapping toggles the remembered flag. The same flag drives the AnimatedVisibility
            // above and the icon inside this button.
            FloatingActionButton(
                onClick = { showFabMenu.value = !showFabMenu.value },
                modifier = Modifier.size(58.dp),
                shape = CircleShape,
                containerColor = theme.accentColor,
                contentColor = Color.White
            ) {
                // fabMenuIcon reads the same showFabMenu holder, so the icon and the menu change
                // in the same recomposition.
                fabMenuIcon(strings = strings, showFabMenu = showFabMenu)
            }
        }
    }
    // Folder picker shown while a note is chosen for moving
    noteToMove.value?.let { entity ->
        AlertDialog(
            onDismissRequest = { noteToMove.value = null },
            confirmButton = { },
            dismissButton = { CancelMoveButton(noteToMove, strings) },
            title = { moveToFolderText(strings) },
            text = {
                MoveNoteMenu(
                    onMoveToFolder = onMoveToFolder,
                    note = entity,
                    folders = folders,
                    noteToMove = noteToMove,
                    strings = strings
                )
            }
        )
    }
}

/**
 * Grid form of the screen, built from a Material 3 Scaffold inside a ModalNavigationDrawer. It
 * keeps its search and overflow flags as delegated vars rather than MutableState holders, and
 * passes setter lambdas into the shared helper functions. onAddOrEditNote gets null to create a
 * note and the tapped note to edit one. theme, strings and modifier have defaults, so callers may
 * omit them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainNotesScreen(
    notes: List<NoteEntity>,
    selectedCategoryId: Long?,
    searchQuery: String,
    folders: List<FolderEntity>,
    isSyncing: Boolean,
    onSearchChange: (String) -> Unit,
    onSelectCategory: (Long?) -> Unit,
    onAddOrEditNote: (NoteEntity?) -> Unit,
    onToggleFavorite: (NoteEntity) -> Unit,
    onDeleteNote: (NoteEntity) -> Unit,
    onPinNote: (NoteEntity) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenDrawingFullscreen: (String, String) -> Unit,
    theme: InkpadPalette = InkpadThemes.classic,
    strings: Strings = LocalizationManager.getEnglish(),
    modifier: Modifier = Modifier
) {
    // Opening and closing the drawer are suspend calls, so they run in this scope, which is tied
    // to the composable's lifetime.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Top Bar Header Actions
    var isSearchActive by remember { mutableStateOf(false) }
    // Delegated with by, so the setter lambdas handed to the helpers write straight into this
    // state and recompose the bar.
    var showTopOverflow by remember { mutableStateOf(false) }

    // Selecting a category notifies the caller synchronously and then launches the drawer close,
    // so the new filter is requested before the closing animation runs.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            InkpadDrawerSheet(
                selectedCategoryId = selectedCategoryId,
                onSelectCategory = {
                    onSelectCategory(it)
                    scope.launch { drawerState.close() }
                },
                folders = folders,
                theme = theme,
                strings = strings
            )
        },
        modifier = modifier
    ) {
        // Dark themes fill the body with cardBackground, while every other theme uses
        // paperBackground.
        Scaffold(
            containerColor = if (theme.isDark) theme.cardBackground else theme.paperBackground,
            topBar = {
                TopAppBar(
                    title = {
                        if (isSearchActive) {
                            // Container and indicator colours are transparent so the field blends
                            // into the header bar. Text and cursor take the header content colour
                            // so they stay readable on headerColor.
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
                            // Here the title is the fixed app name, unlike NotesTopBar, which
                            // names the active folder or tag.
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
                            // Leaving search clears the query through onSearchChange before hiding
                            // the field, so the list is not left filtered by text that is no
                            // longer visible.
                            IconButton(onClick = { clearSearch(onSearchChange) { isSearchActive = it } }) {
                                CloseIcon(theme)
                            }
                        } else {
                            // While search is active this slot holds the close button instead, so
                            // the drawer can be opened from the header only when search is off.
                            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                MenuIcon(theme)
                            }
                        }
                    },
                    actions = {
                        if (!isSearchActive) {
                            // Shown only while search is off; in search mode the field replaces
                            // the title and the close button replaces the menu icon.
                            IconButton(onClick = { activateSearch { isSearchActive = it } }) {
                                SearchIcon(theme)
                            }
                        }

                        // Always-Present Cloud Sync Status Badge in the header
                        if (isSyncing) {
                            // While a sync is running the button stays in place, but its click
                            // does nothing, so the spinner cannot open the sync screen.
                            IconButton(onClick = {}) {
                                SyncStatusIcon(isSyncing, theme, strings)
                            }
                        } else {
                            // When no sync is running, tapping the cloud icon opens the sync
                            // screen.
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
                            // The trailing lambda is the setter the items use to close this menu
                            // before they call their callback.
                            OverflowMenuItems(onOpenCloudSync, onOpenThemes, onOpenSettings, strings) { showTopOverflow = it }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = theme.headerColor,
                        titleContentColor = theme.headerContentColor
                    )
                )
            },
            floatingActionButton = {
                Column(
                    horizontalAlignment = Alignment.End
                ) {
                    // null tells onAddOrEditNote that there is no existing note, so a new one is
                    // created.
                    FloatingActionButton(
                        onClick = { onAddOrEditNote(null) },
                        containerColor = theme.accentColor,
                        contentColor = Color.White
                    ) {
                        // The icon's content description is the note-type label from strings.
                        AddIcon(strings)
                    }
                }
            }
        ) { innerPadding ->
            // Dynamic bottom clearance so the last notes stay clear of the FAB
            val bottomClearance = 76.dp + innerPadding.calculateBottomPadding()

            // Only the top Scaffold inset is applied to the column. The bottom inset goes into
            // bottomClearance, which is 76.dp plus that inset, so with a 24.dp inset the grid ends
            // 100.dp above the bottom edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = innerPadding.calculateTopPadding())
            ) {
                // weight(1f) in both branches lets the empty state or the grid take all the height
                // left in the column.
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
                    // Two fixed columns. Cells of different heights are placed in whichever lane
                    // is currently shorter, so long notes leave no gaps. The clearance is outer
                    // padding, so the grid's viewport itself ends above the button rather than
                    // scrolling under it.
                    LazyVerticalStaggeredGrid(
                        columns = StaggeredGridCells.Fixed(2),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomClearance),
                        verticalItemSpacing = 16.dp,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Keyed by note id, so each cell keeps its identity when notes are
                        // reordered, for example after pinning. Ids must be unique, because lazy
                        // layouts reject duplicate keys.
                        items(items = notes, key = { it.id }) { note ->
                            NoteGridItem(
                                note,
                                theme,
                                { onAddOrEditNote(note) },
                                { onDeleteNote(note) },
                                { onToggleFavorite(note) },
                                { onPinNote(note) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The header icons use headerContentColor so they stay readable on headerColor. Their content
 * descriptions are fixed text, not taken from strings.
 */
@Composable
fun MenuIcon(theme: InkpadPalette) = Icon(Icons.Default.Menu, "Menu", tint = theme.headerContentColor)

@Composable
fun CloseIcon(theme: InkpadPalette) = Icon(Icons.Default.Close, "Close", tint = theme.headerContentColor)

@Composable
fun SearchIcon(theme: InkpadPalette) = Icon(Icons.Default.Search, "Search", tint = theme.headerContentColor)

@Composable
fun MoreIcon(theme: InkpadPalette) = Icon(Icons.Default.MoreVert, "More", tint = theme.headerContentColor)

/**
 * No tint is set, so the icon takes the content colour of the button it sits in.
 */
@Composable
fun AddIcon(strings: Strings) = Icon(Icons.Default.Add, strings.typeNote)

/**
 * The placeholder uses the header colour at 70% opacity, so it reads as a hint next to typed text.
 */
@Composable
fun SearchPlaceholderText(strings: Strings, theme: InkpadPalette) = Text(strings.search, color = theme.headerContentColor.copy(alpha = 0.7f), fontSize = 15.sp)

/**
 * Shows a 20.dp spinner while a sync is running and the cloud-done icon otherwise, with no
 * transition between them.
 */
@Composable
fun SyncStatusIcon(isSyncing: Boolean, theme: InkpadPalette, strings: Strings) {
    if (isSyncing) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = theme.headerContentColor, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.CloudDone, strings.settingsCloudSync, tint = theme.headerContentColor)
    }
}

/**
 * Declared on ColumnScope because a DropdownMenu's content is a column. Each onClick is remembered
 * with only its navigation callback as key, so the lambda, together with the setShowTopOverflow it
 * captured, is reused until that callback changes.
 */
@Composable
fun ColumnScope.OverflowMenuItems(
    onOpenCloudSync: () -> Unit,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit,
    strings: Strings,
    setShowTopOverflow: (Boolean) -> Unit
) {
    // All three items follow one pattern: close the menu, then navigate, so the menu is already
    // collapsing when the new screen is requested.
    DropdownMenuItem(
        text = { SyncNowLabel(strings) },
        onClick = remember(onOpenCloudSync) { { syncNowClick(onOpenCloudSync, setShowTopOverflow) } },
        leadingIcon = ComposableSingletonsMainNotesScreen.syncIcon
    )
    DropdownMenuItem(
        text = { ThemesLabel(strings) },
        onClick = remember(onOpenThemes) { { themesClick(onOpenThemes, setShowTopOverflow) } },
        leadingIcon = ComposableSingletonsMainNotesScreen.paletteIcon
    )
    DropdownMenuItem(
        text = { SettingsLabel(strings) },
        onClick = remember(onOpenSettings) { { settingsClick(onOpenSettings, setShowTopOverflow) } },
        leadingIcon = ComposableSingletonsMainNotesScreen.settingsIcon
    )
}

/**
 * The three menu labels come from strings, so they follow the current language.
 */
@Composable
fun SyncNowLabel(strings: Strings) = Text(strings.btnSyncNow)

@Composable
fun ThemesLabel(strings: Strings) = Text(strings.navThemes)

@Composable
fun SettingsLabel(strings: Strings) = Text(strings.navSettings)

/**
 * Clears the query first and then leaves search mode. Both screens pass a setter lambda, so this
 * works the same for a delegated var and for a MutableState holder.
 */
fun clearSearch(onSearchChange: (String) -> Unit, setSearchActive: (Boolean) -> Unit) {
    onSearchChange("")
    setSearchActive(false)
}

/**
 * This helper and the two below only call the setter with a fixed value, which gives both screens
 * one path for these flag changes.
 */
fun activateSearch(setSearchActive: (Boolean) -> Unit) = setSearchActive(true)

fun showOverflow(setShowTopOverflow: (Boolean) -> Unit) = setShowTopOverflow(true)

fun hideOverflow(setShowTopOverflow: (Boolean) -> Unit) = setShowTopOverflow(false)

/**
 * Hides the menu before opening the target screen; themesClick and settingsClick below follow the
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

// Drawer of the grid screen: "all notes" forwards null, each folder forwards its id.
@Composable
private fun InkpadDrawerSheet(
    selectedCategoryId: Long?,
    onSelectCategory: (Long?) -> Unit,
    folders: List<FolderEntity>,
    theme: InkpadPalette,
    strings: Strings
) {
    // The sheet uses paperBackground and every label uses textColor, so the drawer follows the
    // palette rather than the Material defaults.
    ModalDrawerSheet(drawerContainerColor = theme.paperBackground) {
        NavigationDrawerItem(
            label = { Text(strings.navAll, color = theme.textColor) },
            selected = selectedCategoryId == null,
            onClick = { onSelectCategory(null) }
        )
        // An entry is highlighted when its id equals selectedCategoryId. null therefore highlights
        // only the all-notes entry, and an id with no matching folder highlights none.
        folders.forEach { folder ->
            NavigationDrawerItem(
                label = { Text(folder.name, color = theme.textColor) },
                selected = selectedCategoryId == folder.id,
                onClick = { onSelectCategory(folder.id) }
            )
        }
    }
}

// One cell of the grid screen: title and content, with pin, favourite and delete buttons.
@Composable
private fun NoteGridItem(
    note: NoteEntity,
    theme: InkpadPalette,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPin: () -> Unit
) {
    // The whole card opens the note. The icon buttons inside handle their own taps, so pinning,
    // favouriting or deleting does not also open it.
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = theme.cardBackground)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(note.title, color = theme.textColor, fontWeight = FontWeight.SemiBold)
            // Content is cut at six lines with an ellipsis, which caps how tall a cell can grow in
            // the staggered grid.
            Text(note.content, color = theme.subtitleColor, fontSize = 13.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
            Row {
                // The icons and tints here do not change with the note's state; each button only
                // forwards its callback.
                IconButton(onClick = onPin) { Icon(Icons.Default.PushPin, "Pin", tint = theme.accentColor) }
                IconButton(onClick = onToggleFavorite) { Icon(Icons.Default.Star, "Favorite", tint = theme.accentColor) }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete", tint = theme.subtitleColor) }
            }
        }
    }
}

/**
 * Shows only the no-notes message; the list form builds its larger placeholder, with an icon,
 * inline.
 */
@Composable
private fun EmptyStateContent(strings: Strings, theme: InkpadPalette) {
    Text(strings.msgNoNotes, color = theme.subtitleColor, fontSize = 15.sp, textAlign = TextAlign.Center)
}

/**
 * The leading icon is a folder when a folder is selected and a label otherwise, matching the
 * filter that the text names.
 */
@Composable
private fun SelectedFilterHeader(
    selectedFolderId: Long?,
    theme: InkpadPalette,
    folders: List<FolderEntity>,
    strings: Strings,
    selectedTag: String?,
    onClearFilters: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (selectedFolderId != null) Icons.Filled.Folder else Icons.Filled.Label,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = theme.accentColor
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The folder filter wins over the tag. Example: folder id 7 with no folder of that id in
        // folders shows strings.navFolders. With no folder selected and tag null the text is
        // empty, but the strip is composed only when one of the filters is set.
        val title = if (selectedFolderId != null) {
            folders.find { it.id == selectedFolderId }?.name ?: strings.navFolders
        } else {
            selectedTag ?: ""
        }
        Text(
            text = title,
            color = theme.textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        // Clears both filters through one callback; the strip disappears once the caller stops
        // passing them.
        IconButton(
            onClick = onClearFilters,
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Clear",
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/**
 * Joins the localized plan name with a fixed, non-localized suffix. Unlike the rest of the screen,
 * it uses fixed colours rather than the theme.
 */
@Composable
private fun ProBadge(strings: Strings) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Verified,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color(0xFFF59E0B)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = strings.settingsProPlan + " • Reklamsız",
            color = Color(0xFF8D6E63),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Emits one lazy item per note into the surrounding LazyColumn. Each item owns a showMenu flag
 * and, while that flag is set, an AlertDialog offering the same four actions as the row's
 * dropdown. The actions pass the whole note to the screen callbacks, except Move, which stores the
 * note in noteToMove for the screen-level dialog.
 */
private fun LazyListScope.noteList(
    notes: List<NoteEntity>,
    theme: InkpadPalette,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    strings: Strings,
    onNoteClick: (Long) -> Unit,
    onTogglePin: (NoteEntity) -> Unit,
    onMoveToTrash: (NoteEntity) -> Unit,
    onDuplicateNote: (NoteEntity) -> Unit,
    noteToMove: MutableState<NoteEntity?>
) {
    // Keying by id keeps each item's remembered showMenu attached to its note, not to a position,
    // when the list reorders.
    items(
        items = notes,
        key = { it.id }
    ) { note ->
        var showMenu by remember { mutableStateOf(false) }

        // Row callbacks are bound to this note here, so NoteRowItem never deals with ids. Move
        // goes through setNoteToMove rather than a screen callback.
        NoteRowItem(
            note = note,
            theme = theme,
            showLastModified = showLastModified,
            showContentPreview = showContentPreview,
            strings = strings,
            onClick = { onNoteClick(note.id) },
            onTogglePin = { onTogglePin(note) },
            onMoveToTrash = { onMoveToTrash(note) },
            onDuplicate = { onDuplicateNote(note) },
            onMoveToFolder = { setNoteToMove(noteToMove, note) }
        )

        // Every choice runs its action and then sets showMenu to false, so the dialog closes after
        // any action, on Cancel, or on a tap outside it.
        if (showMenu) {
            AlertDialog(
                onDismissRequest = { showMenu = false },
                containerColor = theme.cardBackground,
                titleContentColor = theme.textColor,
                textContentColor = theme.subtitleColor,
                title = {
                    Text(
                        text = note.title.ifBlank { strings.typeNote },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                text = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The label follows the pin state: a pinned note offers unpin, and an
                        // unpinned one offers pin.
                        Text(
                            text = if (note.isPinned) strings.cMenuUnpin else strings.cMenuPin,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onTogglePin(note)
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = theme.textColor
                        )
                        Text(
                            text = strings.cMenuCreateCopy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onDuplicateNote(note)
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = theme.textColor
                        )
                        Text(
                            text = strings.cMenuMove,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting noteToMove opens the folder dialog owned by
                                    // MainNotesScreen. This dialog closes in the same click, so
                                    // only the folder dialog remains.
                                    noteToMove.value = note
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = theme.textColor
                        )
                        Text(
                            text = strings.cMenuMoveToTrash,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Uses a fixed colour and a heavier weight, which sets the
                                    // trash entry apart from the other actions.
                                    onMoveToTrash(note)
                                    showMenu = false
                                }
                                .padding(vertical = 10.dp),
                            color = Color(0xFFF15E53),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { showMenu = false }) {
                        // Cancel sits in the confirm slot and is the dialog's only button.
                        Text(text = strings.btnCancel, color = theme.accentColor)
                    }
                }
            )
        }
    }
}

/**
 * The description comes from strings so the assistant button is announced in the current language;
 * the icon is 24.dp inside the 52.dp button.
 */
@Composable
private fun AiAssistantIcon(strings: Strings) {
    Icon(
        imageVector = Icons.Filled.AutoAwesome,
        contentDescription = strings.settingsAiAssistant,
        modifier = Modifier.size(24.dp)
    )
}

// Builds the row for one note: icon, title, preview, tag, date, and the overflow menu.
@Composable
private fun NoteRowItem(
    note: NoteEntity,
    theme: InkpadPalette,
    showLastModified: Boolean,
    showContentPreview: Boolean,
    strings: Strings,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    onMoveToTrash: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveToFolder: () -> Unit
) {
    // This is the row's own menu flag, separate from the showMenu inside noteList. Both the long
    // press and the menu button set this one.
    val showMenu = remember { mutableStateOf(false) }

    // Cached per updatedAt value, so the current time and year are read only when that timestamp
    // changes, and a row keeps its chosen format until then. currentYear is read before the
    // calendar is moved to updatedAt.
    val formattedDate = remember(note.updatedAt) {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        calendar.timeInMillis = note.updatedAt
        val year = calendar.get(Calendar.YEAR)
        
        // Check if modified within the last 24 hours
        val now = System.currentTimeMillis()
        // 24 * 60 * 60 * 1000 is 86,400,000 ms. A note saved three hours ago shows only hours and
        // minutes in 24-hour form. A future timestamp gives a negative difference and also takes
        // this branch.
        if (now - note.updatedAt < 24 * 60 * 60 * 1000) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(note.updatedAt))
        } else {
            // Check if same year
            if (year == currentYear) {
                // Older notes from the current calendar year show the day, a dot and the short
                // month name, in the default locale.
                SimpleDateFormat("d. MMM", Locale.getDefault()).format(Date(note.updatedAt))
            } else {
                // Notes from an earlier calendar year add a four-digit year. The comparison is by
                // calendar year, so a note edited two days ago across a new-year boundary already
                // shows the year.
                SimpleDateFormat("d. MMM yyyy", Locale.getDefault()).format(Date(note.updatedAt))
            }
        }
    }

    // combinedClickable provides both tap and long press, and the padding comes after it so the
    // whole padded area responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = { showMenu.value = true }
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leading icon, tinted with the accent colour when pinned
        Icon(
            imageVector = if (note.isChecklist) Icons.Default.Checklist else Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (note.isPinned) theme.accentColor else theme.subtitleColor
        )

        Spacer(modifier = Modifier.width(14.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pinned notes get a second, tilted pin before the title, in addition to the
                // accent-tinted leading icon.
                if (note.isPinned) {
                    Icon(
                        Icons.Default.PushPin,
                        contentDescription = "Pinned",
                        modifier = Modifier.size(15.dp).rotate(45f),
                        tint = theme.accentColor
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                }
                // A blank title falls back to fixed text that is not localized; a long title wraps
                // to at most two lines.
                Text(
                    text = note.title.ifBlank { "Untitled" },
                    color = theme.textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // The preview needs both the setting and non-blank content. Trimming removes leading
            // blank lines, so the two visible lines carry text.
            if (showContentPreview && note.content.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = note.content.trim(),
                    color = theme.subtitleColor,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // A blank tag shows no chip; otherwise the tag is shown with a # prefix on a tinted,
            // rounded background.
            if (note.tag.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = theme.accentColor.copy(alpha = 0.15f)
                ) {
                    Text(
                        text = "#${note.tag}",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = theme.accentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        
        Spacer(modifier = Modifier.width(8.dp))
        
        // Only the display depends on this flag; formattedDate is remembered above whether or not
        // the date is shown.
        if (showLastModified) {
            Text(
                text = formattedDate,
                color = theme.subtitleColor,
                fontSize = 13.sp
            )
        }

        Spacer(modifier = Modifier.width(4.dp))

        // Overflow menu, opened by long press or by the button
        Box(contentAlignment = Alignment.TopStart) {
            // The dropdown is a sibling of this button inside the Box, so it anchors to the button
            // even when a long press elsewhere on the row opens it.
            IconButton(
                onClick = { showMenu.value = true },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "Actions",
                    modifier = Modifier.size(18.dp),
                    tint = theme.subtitleColor
                )
            }

            // Each item runs its action and then closes the menu. The trash item takes the
            // Material error colour from MaterialTheme, not from the palette.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false }
            ) {
                DropdownMenuItem(
                    text = { Text(if (note.isPinned) strings.cMenuUnpin else strings.cMenuPin, fontSize = 14.sp) },
                    onClick = {
                        onTogglePin()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.PushPin, contentDescription = null, modifier = Modifier.size(18.dp).rotate(45f)) }
                )
                // In noteList, onMoveToFolder stores this note in noteToMove, which opens the
                // folder dialog.
                DropdownMenuItem(
                    text = { Text(strings.cMenuMove, fontSize = 14.sp) },
                    onClick = {
                        onMoveToFolder()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
                DropdownMenuItem(
                    text = { Text(strings.cMenuCreateCopy, fontSize = 14.sp) },
                    onClick = {
                        onDuplicate()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.FileCopy, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
                DropdownMenuItem(
                    text = { Text(strings.cMenuMoveToTrash, fontSize = 14.sp, color = MaterialTheme.colorScheme.error) },
                    onClick = {
                        onMoveToTrash()
                        showMenu.value = false
                    },
                    leadingIcon = { Icon(Icons.Default.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) }
                )
            }
        }
    }
}

/**
 * Shows the bare tag at 10.sp, without the # prefix that the row's chip adds.
 */
@Composable
private fun NoteTagText(note: NoteEntity, theme: InkpadPalette) {
    Text(
        text = note.tag,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = theme.accentColor,
        fontSize = 10.sp
    )
}

// Each item closes the menu before running its action.
@Composable
private fun NoteRowMenuItems(
    note: NoteEntity,
    strings: Strings,
    showMenu: MutableState<Boolean>,
    onTogglePin: () -> Unit,
    onMoveToFolder: () -> Unit,
    onDuplicate: () -> Unit,
    onMoveToTrash: () -> Unit
) {
    DropdownMenuItem(text = { Text(if (note.isPinned) strings.cMenuUnpin else strings.cMenuPin) }, onClick = { showMenu.value = false; onTogglePin() }, leadingIcon = { Icon(Icons.Default.PushPin, null, modifier = Modifier.size(18.dp)) })
    DropdownMenuItem(text = { Text(strings.cMenuMove) }, onClick = { showMenu.value = false; onMoveToFolder() }, leadingIcon = { Icon(Icons.Default.Description, null, modifier = Modifier.size(18.dp)) })
    DropdownMenuItem(text = { Text(strings.cMenuCreateCopy) }, onClick = { showMenu.value = false; onDuplicate() }, leadingIcon = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) })
    // The divider sets the trash action apart from the three non-destructive ones above it.
    HorizontalDivider()
    DropdownMenuItem(text = { Text(strings.cMenuMoveToTrash, color = MaterialTheme.colorScheme.error) }, onClick = { showMenu.value = false; onMoveToTrash() }, leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) })
}

/**
 * These getters and setters wrap MutableState.value. When a getter is called during composition it
 * subscribes that composable, so a later set recomposes it.
 */
private fun isSearchActive(isSearchActiveState: MutableState<Boolean>): Boolean =
    isSearchActiveState.value

private fun setSearchActive(isSearchActiveState: MutableState<Boolean>, active: Boolean) {
    isSearchActiveState.value = active
}

private fun isFabMenuShown(showFabMenuState: MutableState<Boolean>): Boolean =
    showFabMenuState.value

private fun setFabMenuShown(showFabMenuState: MutableState<Boolean>, shown: Boolean) {
    showFabMenuState.value = shown
}

private fun isTopOverflowShown(showTopOverflowState: MutableState<Boolean>): Boolean =
    showTopOverflowState.value

private fun setTopOverflowShown(showTopOverflowState: MutableState<Boolean>, shown: Boolean) {
    showTopOverflowState.value = shown
}

private fun noteToMove(noteToMoveState: MutableState<NoteEntity?>): NoteEntity? =
    noteToMoveState.value

/**
 * Internal, unlike the other setters. noteList's row callback uses it to open the move dialog.
 */
internal fun setNoteToMove(noteToMoveState: MutableState<NoteEntity?>, note: NoteEntity?) {
    noteToMoveState.value = note
}

// Header row of the notes screen: drawer button, then either the search field or the
// current folder/tag title with search, sync and overflow-menu actions.
@Composable
internal fun NotesTopBar(
    onOpenDrawer: () -> Unit,
    theme: InkpadPalette,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    selectedFolderId: Long?,
    folders: List<FolderEntity>,
    strings: Strings,
    selectedTag: String?,
    onOpenCloudSync: () -> Unit,
    isSearchActiveState: MutableState<Boolean>,
    isSyncing: Boolean,
    showTopOverflowState: MutableState<Boolean>,
    onOpenThemes: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The drawer button stays visible in both modes. In the grid screen, by contrast, search
        // replaces it with a close button.
        IconButton(onClick = onOpenDrawer) {
            MenuIcon(theme)
        }
        // Reading the flag here subscribes the bar, so toggling it from the close or search button
        // swaps the layout.
        if (isSearchActive(isSearchActiveState)) {
            TextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier.weight(1f),
                placeholder = { SearchPlaceholderText(strings, theme) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = theme.headerContentColor,
                    unfocusedTextColor = theme.headerContentColor,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            // Remembered per onSearchChange, so a new search callback gets a new closer. It clears
            // the query before hiding the field.
            val onCloseSearch = remember(onSearchChange) {
                { clearSearch(onSearchChange) { setSearchActive(isSearchActiveState, it) } }
            }
            IconButton(onClick = onCloseSearch) {
                CloseIcon(theme)
            }
        } else {
            // Example: folder 3 named Work gives navFolders, a colon and Work. With tag home and
            // no folder it gives navLabels and home. With neither filter it is just navAll.
            val title = if (selectedFolderId != null) {
                // Fall back to the generic label when the folder is missing or unnamed
                val folderName = folders.firstOrNull { it.id == selectedFolderId }?.name ?: strings.navFolders
                "${strings.navFolders}: $folderName"
            } else if (selectedTag != null) {
                "${strings.navLabels}: $selectedTag"
            } else {
                strings.navAll
            }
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
            // Created once and kept across recompositions. It captures the isSearchActiveState
            // passed on first composition, as do the two overflow lambdas below.
            val onOpenSearch = remember { { activateSearch { setSearchActive(isSearchActiveState, it) } } }
            IconButton(onClick = onOpenSearch) {
                SearchIcon(theme)
            }
            // Unlike the grid screen, this button opens the sync screen even while a sync is
            // running.
            IconButton(onClick = onOpenCloudSync) {
                SyncStatusIcon(isSyncing, theme, strings)
            }
            // The Box wraps the button and its menu so the dropdown anchors to the overflow
            // button.
            Box {
                val onShowOverflow = remember { { showOverflow { setTopOverflowShown(showTopOverflowState, it) } } }
                IconButton(onClick = onShowOverflow) {
                    MoreIcon(theme)
                }
                val onDismissOverflow = remember { { hideOverflow { setTopOverflowShown(showTopOverflowState, it) } } }
                DropdownMenu(
                    expanded = isTopOverflowShown(showTopOverflowState),
                    onDismissRequest = onDismissOverflow
                ) {
                    // The trailing lambda writes the overflow holder, so each item closes this
                    // menu before it navigates.
                    OverflowMenuItems(
                        onOpenCloudSync,
                        onOpenThemes,
                        onOpenSettings,
                        strings
                    ) { setTopOverflowShown(showTopOverflowState, it) }
                }
            }
        }
    }
}

// Expanded FAB menu: one button creates a checklist, the other a plain note.
@Composable
private fun AnimatedVisibilityScope.createNoteButtons(
    theme: InkpadPalette,
    showFabMenu: MutableState<Boolean>,
    strings: Strings,
    onCreateNote: (Boolean) -> Unit,
) {
    // Declared on AnimatedVisibilityScope, so it can only be called inside the AnimatedVisibility
    // that fades it. The checklist button sits above the note button, and both have 12.dp bottom
    // padding.
    Column(horizontalAlignment = Alignment.End) {
        // Closes the menu first so the buttons fade out while the checklist is requested; true
        // tells the caller to create a checklist.
        ExtendedFloatingActionButton(
            onClick = {
                showFabMenu.value = false
                onCreateNote(true)
            },
            containerColor = theme.cardBackground,
            contentColor = theme.textColor,
            modifier = Modifier.padding(bottom = 12.dp),
            content = {
                Icon(
                    Icons.Default.Checklist,
                    null,
                    tint = theme.accentColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    strings.typeList,
                    fontWeight = FontWeight.SemiBold
                )
            },
        )
        // Uses the same order for a plain note: close the menu, then call onCreateNote with false.
        ExtendedFloatingActionButton(
            onClick = {
                showFabMenu.value = false
                onCreateNote(false)
            },
            containerColor = theme.cardBackground,
            contentColor = theme.textColor,
            modifier = Modifier.padding(bottom = 12.dp),
            content = {
                Icon(
                    Icons.Default.EditNote,
                    null,
                    tint = theme.accentColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    strings.typeNote,
                    fontWeight = FontWeight.SemiBold
                )
            },
        )
    }
}

@Composable
private fun fabMenuIcon(
    strings: Strings,
    showFabMenu: MutableState<Boolean>,
) {
    // The icon shows Close while the menu is open and Add while it is closed, but its content
    // description stays strings.typeNote in both states.
    Icon(
        imageVector = if (isFabMenuShown(showFabMenu)) Icons.Default.Close else Icons.Default.Add,
        contentDescription = strings.typeNote,
        modifier = Modifier.size(28.dp),
    )
}

/**
 * Flips the FAB menu flag by reading it through the getter and writing the opposite through the
 * setter.
 */
private fun toggleFabMenu(showFabMenu: MutableState<Boolean>) {
    setFabMenuShown(showFabMenu, !isFabMenuShown(showFabMenu))
}

/**
 * Clearing the pending note removes the folder dialog, because the screen shows it only while
 * noteToMove is non-null.
 */
private fun clearNoteToMove(noteToMove: MutableState<NoteEntity?>) {
    setNoteToMove(noteToMove, null)
}

/**
 * The dialog title reuses the Move menu label.
 */
@Composable
private fun moveToFolderText(strings: Strings) {
    Text(strings.cMenuMove)
}

// Menu used to choose a destination folder for moving a note; the first entry
// moves the note out of any folder.
@Composable
fun MoveNoteMenu(
    note: NoteEntity,
    folders: List<FolderEntity>,
    strings: Strings,
    onMoveToFolder: (NoteEntity, Long?) -> Unit,
    noteToMove: MutableState<NoteEntity?>
) {
    // Each button calls onMoveToFolder before it clears noteToMove, so the move is requested while
    // the note is still pending; clearing it then closes the dialog.
    Column {
        TextButton(
            onClick = {
                onMoveToFolder(note, null)
                noteToMove.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label wraps navAll in dashes and adds a fixed suffix that is not localized.
            Text("— ${strings.navAll} (Klasörsüz) —")
        }
        // One button per folder, in list order, each passing that folder's id. An empty folders
        // list leaves only the first button.
        folders.forEach { folder ->
            TextButton(
                onClick = {
                    onMoveToFolder(note, folder.id)
                    noteToMove.value = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(folder.name)
            }
        }
    }
}

/**
 * Clears noteToMove without calling onMoveToFolder, so nothing moves and the dialog closes.
 */
@Composable
fun CancelMoveButton(
    noteToMove: MutableState<NoteEntity?>,
    strings: Strings
) {
    TextButton(onClick = { noteToMove.value = null }) {
        Text(strings.btnCancel)
    }
}
