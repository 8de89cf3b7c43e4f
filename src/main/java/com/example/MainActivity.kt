/*
 * Hosts the whole app UI in one activity, with navigation driven by a screen value held in
 * InkpadViewModel instead of a navigation library. InkpadApp collects the view model's flows into
 * Compose state, draws a drawer-wrapped Scaffold whose body switches on currentScreen, and
 * overlays dialogs controlled by local boolean flags. User actions flow back only as view model
 * calls, and the resulting state changes recompose the tree. Sync and ZIP messages from the view
 * model become snackbars and are cleared once shown. The system back key closes the drawer first,
 * then returns any non-main screen to Screen.Main.
 */
package com.example

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.AiAssistantDialog
import com.example.ui.components.CloudSyncDialog
import com.example.ui.components.InkpadDrawerContent
import com.example.ui.components.NewFolderDialog
import com.example.ui.components.NewTagDialog
import com.example.ui.screens.MainNotesScreen
import com.example.ui.screens.NoteEditorScreen
import com.example.ui.screens.PremiumModal
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.ThemeSelectorScreen
import com.example.ui.screens.TrashScreen
import com.example.viewmodel.InkpadViewModel
import com.example.viewmodel.Screen
import kotlinx.coroutines.launch

/**
 * Its only job is to set the Compose content. All app state lives in the view model that InkpadApp
 * obtains.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default viewModel() argument is resolved against this activity, so the same
        // InkpadViewModel instance survives configuration changes while the composition is
        // rebuilt.
        setContent { InkpadApp() }
    }
}

/**
 * Root composable. Dialogs are emitted after ModalNavigationDrawer, so they are drawn above the
 * drawer and any screen. Each child screen receives plain values plus lambdas that call the view
 * model, so none of them touch it directly. The only exception is aiAssistant, which is passed
 * through as an object.
 */
@Composable
fun InkpadApp(viewModel: InkpadViewModel = viewModel()) {
    // Local Navigation Scopes & Interactions
    val coroutineScope = rememberCoroutineScope()
    // One drawer state is shared by the back handler, every drawer callback and the main screen's
    // onOpenDrawer. Opening and closing are suspend animations, so each call is launched on
    // coroutineScope.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Kept in remember so the same host keeps queued snackbars across recompositions. It is the
    // host given to the Scaffold below.
    val snackbarHostState = remember { SnackbarHostState() }

    // Observe States
    val currentScreen by viewModel.currentScreen.collectAsStateWithLifecycle()
    val activeNote by viewModel.activeNote.collectAsStateWithLifecycle()
    val strings by viewModel.strings.collectAsStateWithLifecycle()
    val currentLanguage by viewModel.language.collectAsStateWithLifecycle()

    val currentTheme by viewModel.currentTheme.collectAsStateWithLifecycle()
    val currentFont by viewModel.currentFont.collectAsStateWithLifecycle()
    val fontSize by viewModel.fontSize.collectAsStateWithLifecycle()
    val linedPaperEnabled by viewModel.linedPaperEnabled.collectAsStateWithLifecycle()
    val strikethroughEnabled by viewModel.strikethroughEnabled.collectAsStateWithLifecycle()
    val showLastModified by viewModel.showLastModified.collectAsStateWithLifecycle()
    val showContentPreview by viewModel.showContentPreview.collectAsStateWithLifecycle()

    // displayedNotes feeds the notes list and the AI dialog text. allActiveNotes is used only for
    // the drawer's notes count.
    val notes by viewModel.displayedNotes.collectAsStateWithLifecycle()
    val allActiveNotes by viewModel.allActiveNotes.collectAsStateWithLifecycle()
    // trashNotes serves both the Trash screen and the drawer's trash count, so both always show
    // the same list.
    val trashNotes by viewModel.trashNotes.collectAsStateWithLifecycle()
    val folders by viewModel.allFolders.collectAsStateWithLifecycle()
    val tags by viewModel.allTags.collectAsStateWithLifecycle()

    val selectedFolderId by viewModel.selectedFolderId.collectAsStateWithLifecycle()
    val selectedTag by viewModel.selectedTag.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()

    val userEmail by viewModel.userEmail.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val lastSyncTime by viewModel.lastSyncTime.collectAsStateWithLifecycle()
    val autoSyncEnabled by viewModel.autoSyncEnabled.collectAsStateWithLifecycle()
    val isPinLockEnabled by viewModel.isPinLockEnabled.collectAsStateWithLifecycle()
    val syncMessage by viewModel.syncMessage.collectAsStateWithLifecycle()
    val zipOperationMessage by viewModel.zipOperationMessage.collectAsStateWithLifecycle()

    // These flags live only in this composition, not in the view model. They reset to false if the
    // activity is recreated, while the current screen does not.
    var showCloudSyncDialog by remember { mutableStateOf(false) }
    var showNewFolderDialog by remember { mutableStateOf(false) }
    var showNewTagDialog by remember { mutableStateOf(false) }
    var showAiAssistantDialog by remember { mutableStateOf(false) }

    // Document picker for importing note archive ZIPs
    val cloudZipPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // The picker returns null when the user backs out without choosing a file, so nothing
            // is imported in that case.
            viewModel.importFromZipUri(uri) { }
        }
    }

    // Snackbar messages
    LaunchedEffect(syncMessage) {
        // The effect restarts whenever syncMessage changes. showSnackbar suspends until the
        // snackbar goes away, and only then is the message dismissed. If a new message arrives
        // first, this coroutine is cancelled, and the newer one is shown in its place.
        syncMessage?.let {
            snackbarHostState.showSnackbar(it)
            // Clearing the message re-keys the effect with null, which does nothing. This also
            // lets the same text be shown again later.
            viewModel.dismissSyncMessage()
        }
    }

    // Works the same way as the sync message effect, but for ZIP import and export results. Both
    // effects share one SnackbarHostState, so their snackbars queue rather than overlap.
    LaunchedEffect(zipOperationMessage) {
        zipOperationMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.dismissZipMessage()
        }
    }

    // System Back Handler
    BackHandler(enabled = drawerState.isOpen || currentScreen !is Screen.Main) {
        // The drawer is checked first, so on a non-main screen with the drawer open, one back
        // press closes the drawer and a second returns to Main. When neither case holds, the
        // handler is disabled, and back falls through to the activity's default behaviour.
        if (drawerState.isOpen) {
            coroutineScope.launch { drawerState.close() }
        } else if (currentScreen !is Screen.Main) {
            viewModel.navigateTo(Screen.Main)
        }
    }

    // Main drawer navigation scaffold
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Every callback closes the drawer, except the folder and tag dialog flags, which
                // are set without waiting for the close animation to finish. Selecting all notes
                // clears both filters. Selecting a folder or tag sets only that one, so a folder
                // and a tag can be active together. Swipe gestures are enabled only on
                // Screen.Main, so elsewhere the drawer cannot be dragged open.
                InkpadDrawerContent(
                    userEmail = userEmail,
                    isLoggedIn = isLoggedIn,
                    notesCount = allActiveNotes.size,
                    trashCount = trashNotes.size,
                    folders = folders,
                    tags = tags,
                    selectedFolderId = selectedFolderId,
                    selectedTag = selectedTag,
                    currentTheme = currentTheme,
                    strings = strings,
                    onSelectAllNotes = {
                        viewModel.selectFolder(null)
                        viewModel.selectTag(null)
                        coroutineScope.launch { drawerState.close() }
                    },
                    onFolderSelect = { folderId ->
                        viewModel.selectFolder(folderId)
                        coroutineScope.launch { drawerState.close() }
                    },
                    onTagSelect = { tagName ->
                        viewModel.selectTag(tagName)
                        coroutineScope.launch { drawerState.close() }
                    },
                    onCreateFolder = {
                        coroutineScope.launch { drawerState.close() }
                        showNewFolderDialog = true
                    },
                    onCreateTag = {
                        coroutineScope.launch { drawerState.close() }
                        showNewTagDialog = true
                    },
                    onOpenThemes = {
                        coroutineScope.launch { drawerState.close() }
                        viewModel.navigateTo(Screen.Themes)
                    },
                    onOpenSettings = {
                        coroutineScope.launch { drawerState.close() }
                        viewModel.navigateTo(Screen.Settings)
                    },
                    onOpenCloudSync = {
                        coroutineScope.launch { drawerState.close() }
                        showCloudSyncDialog = true
                    },
                    onOpenTrash = {
                        coroutineScope.launch { drawerState.close() }
                        viewModel.navigateTo(Screen.Trash)
                    },
                    onOpenUpgrade = {
                        coroutineScope.launch { drawerState.close() }
                        viewModel.navigateTo(Screen.PremiumModal)
                    }
                )
            }
        },
        gesturesEnabled = currentScreen is Screen.Main
    ) {
        // The content padding is discarded, and screens fill the whole size. The snackbar host
        // lives on this Scaffold, so messages appear over whichever destination is showing.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { _ ->
            // Content for the current destination
            when (currentScreen) {
                is Screen.Main -> {
                    // onClearFilters resets folder and tag exactly as the drawer's all-notes entry
                    // does. The difference is that there is no drawer to close. onOpenCloudSync
                    // here sets the same flag as the drawer and Settings, so all three open one
                    // shared dialog.
                    MainNotesScreen(
                        notes = notes,
                        folders = folders,
                        selectedFolderId = selectedFolderId,
                        selectedTag = selectedTag,
                        searchQuery = searchQuery,
                        theme = currentTheme,
                        strings = strings,
                        isSyncing = isSyncing,
                        showLastModified = showLastModified,
                        showContentPreview = showContentPreview,
                        onOpenDrawer = {
                            coroutineScope.launch { drawerState.open() }
                        },
                        onSearchChange = { query -> viewModel.setSearchQuery(query) },
                        onNoteClick = { noteId -> viewModel.openNote(noteId) },
                        onCreateNote = { isChecklist -> viewModel.createNewNote(isChecklist) },
                        onTogglePin = { note -> viewModel.togglePin(note) },
                        onMoveToTrash = { note -> viewModel.moveToTrash(note) },
                        onDuplicateNote = { note -> viewModel.duplicateNote(note) },
                        onMoveToFolder = { note, folderId -> viewModel.moveNoteToFolder(note, folderId) },
                        onClearFilters = {
                            viewModel.selectFolder(null)
                            viewModel.selectTag(null)
                        },
                        onOpenAiAssistant = { showAiAssistantDialog = true },
                        onOpenCloudSync = { showCloudSyncDialog = true },
                        onOpenThemes = { viewModel.navigateTo(Screen.Themes) },
                        onOpenSettings = { viewModel.navigateTo(Screen.Settings) }
                    )
                }

                is Screen.Editor -> {
                    // The editor is drawn only while activeNote is non-null. If the screen is
                    // Editor but no note is active, the Scaffold body stays empty until one
                    // arrives or back is pressed.
                    activeNote?.let { noteToEdit ->
                        NoteEditorScreen(
                            note = noteToEdit,
                            folders = folders,
                            tags = tags,
                            currentTheme = currentTheme,
                            currentFont = currentFont,
                            fontSize = fontSize,
                            linedPaperEnabled = linedPaperEnabled,
                            strikethroughEnabled = strikethroughEnabled,
                            strings = strings,
                            currentLanguage = currentLanguage,
                            aiAssistant = viewModel.aiAssistant,
                            onBack = { viewModel.navigateTo(Screen.Main) },
                            onSaveNote = { title, content, items ->
                                viewModel.saveActiveNote(title, content, items)
                            },
                            onTogglePin = { viewModel.togglePin(it) },
                            onMoveToTrash = { viewModel.moveToTrash(it) },
                            onDuplicate = { viewModel.duplicateNote(it) },
                            onMoveToFolderId = { n, fId -> viewModel.moveNoteToFolder(n, fId) },
                            onSetTag = { n, tag -> viewModel.setNoteTag(n, tag) }
                        )
                    }
                }

                is Screen.Settings -> {
                    // Every toggle and picker passes its new value straight to a matching view
                    // model setter. The displayed values come back through the collected flows, so
                    // the screen shows what the view model holds, not a local copy.
                    SettingsScreen(
                        currentTheme = currentTheme,
                        currentFont = currentFont,
                        fontSize = fontSize,
                        linedPaperEnabled = linedPaperEnabled,
                        strikethroughEnabled = strikethroughEnabled,
                        showLastModified = showLastModified,
                        showContentPreview = showContentPreview,
                        autoSyncEnabled = autoSyncEnabled,
                        isPinLockEnabled = isPinLockEnabled,
                        userEmail = userEmail,
                        isLoggedIn = isLoggedIn,
                        lastSyncTime = lastSyncTime,
                        strings = strings,
                        currentLanguage = currentLanguage,
                        onBack = { viewModel.navigateTo(Screen.Main) },
                        onOpenThemes = { viewModel.navigateTo(Screen.Themes) },
                        onOpenPremium = { viewModel.navigateTo(Screen.PremiumModal) },
                        onOpenCloudSync = { showCloudSyncDialog = true },
                        onSyncNow = { viewModel.syncNow() },
                        onToggleAutoSync = { viewModel.setAutoSync(it) },
                        onToggleLinedPaper = { viewModel.setLinedPaper(it) },
                        onToggleStrikethrough = { viewModel.setStrikethrough(it) },
                        onToggleLastModified = { viewModel.setShowLastModified(it) },
                        onToggleContentPreview = { viewModel.setShowContentPreview(it) },
                        onFontChange = { viewModel.setFont(it) },
                        onFontSizeChange = { viewModel.setFontSize(it) },
                        onLanguageChange = { viewModel.setLanguage(it) },
                        onPinLockToggle = { viewModel.setPinLock(it) },
                        onExportZip = { viewModel.exportToDownloads { _, _ -> } },
                        onExportToUri = { uri -> viewModel.exportToUri(uri) { } },
                        onImportZip = { uri -> viewModel.importFromZipUri(uri) { } }
                    )
                }

                is Screen.Themes -> {
                    // onBack goes to Screen.Main, not to the previous screen. For example,
                    // Settings → Themes → back lands on Main, not on Settings.
                    ThemeSelectorScreen(
                        currentTheme = currentTheme,
                        strings = strings,
                        onBack = { viewModel.navigateTo(Screen.Main) },
                        onThemeSelect = { themeId -> viewModel.setTheme(themeId) }
                    )
                }

                is Screen.PremiumModal -> {
                    // Dismissing also returns to Main, even when the modal was opened from
                    // Settings.
                    PremiumModal(
                        currentTheme = currentTheme,
                        strings = strings,
                        onDismiss = { viewModel.navigateTo(Screen.Main) }
                    )
                }

                is Screen.Trash -> {
                    // Restore, permanent delete and empty trash each call the view model directly.
                    // The list here and the drawer's trash count both update from the same
                    // trashNotes flow.
                    TrashScreen(
                        trashNotes = trashNotes,
                        currentTheme = currentTheme,
                        strings = strings,
                        onBack = { viewModel.navigateTo(Screen.Main) },
                        onRestore = { viewModel.restoreNote(it) },
                        onDeletePermanently = { viewModel.deletePermanently(it) },
                        onEmptyTrash = { viewModel.emptyTrash() }
                    )
                }
            }
        }
    }

    // Cloud sync dialog
    if (showCloudSyncDialog) {
        CloudSyncDialog(
            userEmail = userEmail,
            isLoggedIn = isLoggedIn,
            lastSyncTime = lastSyncTime,
            isSyncing = isSyncing,
            strings = strings,
            onLogin = { email -> viewModel.loginWithEmail(email) },
            onLogout = { viewModel.logoutAndResetApp() },
            onSync = { viewModel.syncNow() },
            onImportZip = {
                cloudZipPicker.launch(arrayOf(
                    "application/zip",
                    "application/x-zip-compressed",
                    "application/octet-stream",
                    "*/*"
                ))
            },
            onDismiss = { showCloudSyncDialog = false }
        )
    }

    // Add New Folder Modal
    if (showNewFolderDialog) {
        // The flag is cleared only through onDismiss, so the dialog stays visible after onCreate
        // unless the dialog itself also calls onDismiss.
        NewFolderDialog(
            strings = strings,
            onDismiss = { showNewFolderDialog = false },
            onCreate = { name -> viewModel.createFolder(name) }
        )
    }

    // Add New Tag Modal
    if (showNewTagDialog) {
        // Same pattern as the folder dialog. The name and colour go straight to createTag, and
        // closing depends on onDismiss.
        NewTagDialog(
            strings = strings,
            onDismiss = { showNewTagDialog = false },
            onCreate = { name, color -> viewModel.createTag(name, color) }
        )
    }

    // AI assistant dialog
    if (showAiAssistantDialog) {
        // Built from displayedNotes, so active search, folder or tag filters limit what the
        // assistant sees. It is rebuilt on every recomposition while the dialog is open. For
        // example, notes titled A with content x and B with content y give "A: x\nB: y".
        val allNotesStr = notes.joinToString("\n") { "${it.title}: ${it.content}" }
        // In onInsertAiResult the order matters. createNewNote(false) runs first, using the same
        // isChecklist flag that onCreateNote passes. Then saveActiveNote writes the result under
        // the fixed title "AI Notu" with null items, through the active-note path.
        AiAssistantDialog(
            notesContent = allNotesStr,
            strings = strings,
            currentLanguage = currentLanguage,
            aiAssistant = viewModel.aiAssistant,
            onInsertAiResult = { resultContent ->
                viewModel.createNewNote(false)
                viewModel.saveActiveNote("AI Notu", resultContent, null)
            },
            onApplyToCurrentNote = { },
            onDismiss = { showAiAssistantDialog = false }
        )
    }
}
