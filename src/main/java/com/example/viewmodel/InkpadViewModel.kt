/*
 * Holds the app's state and runs its actions. Screens read the StateFlows here and call its
 * methods, which write to Room, SharedPreferences or CloudBackupServer and then update those
 * flows. Note lists come from one Room flow that is split into active and trashed notes, and
 * displayedNotes combines the active list with the folder, tag and search filters. Every note
 * write and every zip import runs under noteMutex, so when a save inserts a new note, its
 * generated id is in activeNote before any later change reads it. Settings are saved to prefs and
 * then set on their flows, which are seeded from the same keys at construction.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.InkpadAiAssistant
import com.example.data.cloud.CloudBackupServer
import com.example.data.cloud.InkpadZipManager
import com.example.data.cloud.ZipImportResult
import com.example.data.local.AppDatabase
import com.example.data.model.ChecklistItem
import com.example.data.model.ChecklistJsonConverter
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.data.model.TagEntity
import com.example.localization.AppLanguage
import com.example.localization.LocalizationManager
import com.example.localization.Strings
import com.example.ui.theme.InkpadFont
import com.example.ui.theme.InkpadPalette
import com.example.ui.theme.InkpadThemeId
import com.example.ui.theme.InkpadThemes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Holds every state InkpadApp shows and runs every action it calls: notes, folders and tags in Room,
 * settings in SharedPreferences, and the cloud account through the backup server stand-in.
 */
class InkpadViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.create(application)
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * The backup server is given the app's private files directory.
     */
    private val cloudServer = CloudBackupServer(application.filesDir)
    // Note writes run one at a time, so a save started for a new note has its id before the next action reads it.
    private val noteMutex = Mutex()

    val aiAssistant = InkpadAiAssistant()

    /**
     * The app opens on the main screen.
     */
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Main)
    val currentScreen: StateFlow<Screen> = _currentScreen
    /**
     * This is the note open in the editor, or null when none is open. A note created but not yet
     * saved has id 0.
     */
    private val _activeNote = MutableStateFlow<NoteEntity?>(null)
    val activeNote: StateFlow<NoteEntity?> = _activeNote

    /**
     * A missing stored name, or one that matches no constant, falls back to TR.
     */
    private val _language = MutableStateFlow(enumOr(prefs.getString("language", null), AppLanguage.TR))
    val language: StateFlow<AppLanguage> = _language
    /**
     * The strings start from the initial language, and setLanguage afterwards updates both flows
     * together.
     */
    private val _strings = MutableStateFlow(LocalizationManager.get(_language.value))
    val strings: StateFlow<Strings> = _strings
    private val _currentTheme = MutableStateFlow(InkpadThemes.getTheme(enumOr(prefs.getString("theme", null), InkpadThemeId.CLASSIC)))
    val currentTheme: StateFlow<InkpadPalette> = _currentTheme
    private val _currentFont = MutableStateFlow(enumOr(prefs.getString("font", null), InkpadFont.ROBOTO))
    val currentFont: StateFlow<InkpadFont> = _currentFont
    /**
     * The font size defaults to 16 when nothing is stored.
     */
    private val _fontSize = MutableStateFlow(prefs.getInt("font_size", 16))
    val fontSize: StateFlow<Int> = _fontSize
    private val _linedPaperEnabled = MutableStateFlow(prefs.getBoolean("lined_paper", false))
    val linedPaperEnabled: StateFlow<Boolean> = _linedPaperEnabled
    private val _strikethroughEnabled = MutableStateFlow(prefs.getBoolean("strikethrough", false))
    val strikethroughEnabled: StateFlow<Boolean> = _strikethroughEnabled
    private val _showLastModified = MutableStateFlow(prefs.getBoolean("show_last_modified", true))
    val showLastModified: StateFlow<Boolean> = _showLastModified
    private val _showContentPreview = MutableStateFlow(prefs.getBoolean("show_content_preview", true))
    val showContentPreview: StateFlow<Boolean> = _showContentPreview
    private val _autoSyncEnabled = MutableStateFlow(prefs.getBoolean("auto_sync", false))
    val autoSyncEnabled: StateFlow<Boolean> = _autoSyncEnabled
    private val _isPinLockEnabled = MutableStateFlow(prefs.getBoolean("pin_lock", false))
    val isPinLockEnabled: StateFlow<Boolean> = _isPinLockEnabled

    private val _selectedFolderId = MutableStateFlow<Long?>(null)
    val selectedFolderId: StateFlow<Long?> = _selectedFolderId
    private val _selectedTag = MutableStateFlow<String?>(null)
    val selectedTag: StateFlow<String?> = _selectedTag
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * The logged-in state comes only from whether an email is stored: a blank email means logged
     * out.
     */
    private val _userEmail = MutableStateFlow(prefs.getString("user_email", "") ?: "")
    val userEmail: StateFlow<String> = _userEmail
    private val _isLoggedIn = MutableStateFlow(_userEmail.value.isNotBlank())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing
    /**
     * A value of 0 means no sync has happened yet.
     */
    private val _lastSyncTime = MutableStateFlow(prefs.getLong("last_sync_time", 0L))
    val lastSyncTime: StateFlow<Long> = _lastSyncTime
    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage
    private val _zipOperationMessage = MutableStateFlow<String?>(null)
    val zipOperationMessage: StateFlow<String?> = _zipOperationMessage

    /**
     * This single Room flow feeds both lists below.
     */
    private val allNotes = db.noteDao().getAllNotes()
    /**
     * Eagerly starts collecting at once and keeps going until viewModelScope ends, so the lists
     * fill before any screen subscribes. They hold an empty list until Room's first emission.
     */
    val allActiveNotes: StateFlow<List<NoteEntity>> = allNotes.map { notes -> notes.filter { !it.isTrash } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val trashNotes: StateFlow<List<NoteEntity>> = allNotes.map { notes -> notes.filter { it.isTrash } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val allFolders: StateFlow<List<FolderEntity>> = db.folderDao().getAllFolders()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val allTags: StateFlow<List<TagEntity>> = db.tagDao().getAllTags()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // The active notes narrowed by folder, tag and search (title or content, any case); pinned first, then newest change.
    val displayedNotes: StateFlow<List<NoteEntity>> =
        combine(allActiveNotes, _selectedFolderId, _selectedTag, _searchQuery) { notes, folderId, tag, query ->
            notes.filter { note ->
                (folderId == null || note.folderId == folderId) &&
                    (tag == null || note.tag == tag) &&
                    (query.isBlank() || note.title.contains(query, ignoreCase = true) ||
                        note.content.contains(query, ignoreCase = true))
            }.sortedWith(compareByDescending<NoteEntity> { it.isPinned }.thenByDescending { it.updatedAt })
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Constants are matched by their exact, case-sensitive name. null or an unknown name gives the
     * default.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: default

    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }

    fun selectFolder(folderId: Long?) {
        _selectedFolderId.value = folderId
    }

    fun selectTag(tag: String?) {
        _selectedTag.value = tag
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    // ---- Notes ----

    fun createNewNote(isChecklist: Boolean) {
        // The new note exists only in memory until saveActiveNote inserts it, so nothing is
        // written here.
        _activeNote.value = NoteEntity(isChecklist = isChecklist)
        _currentScreen.value = Screen.Editor
    }

    fun openNote(noteId: Long) {
        viewModelScope.launch {
            // Reading under the lock waits for any pending save. If the id is no longer stored,
            // the screen stays where it is.
            val note = noteMutex.withLock { db.noteDao().getNoteById(noteId) } ?: return@launch
            _activeNote.value = note
            _currentScreen.value = Screen.Editor
        }
    }

    /**
     * A null items list marks a plain note: isChecklist becomes false and the stored checklistJson
     * is kept. Any list, even an empty one (which becomes "[]"), marks a checklist and replaces
     * the JSON.
     */
    fun saveActiveNote(title: String, content: String, items: List<ChecklistItem>?) {
        viewModelScope.launch {
            noteMutex.withLock {
                // If activeNote was cleared before this coroutine got the lock, for example
                // because the note was trashed, the save is dropped.
                val current = _activeNote.value ?: return@withLock
                val updated = current.copy(
                    title = title,
                    content = content,
                    isChecklist = items != null,
                    checklistJson = items?.let { ChecklistJsonConverter.toJson(it) } ?: current.checklistJson,
                    updatedAt = System.currentTimeMillis()
                )
                // id 0 means the note was never stored. insertNote returns the new row id, which
                // is copied into activeNote. So if the first save inserts row 42, the next save
                // sees 42 and updates that row instead of inserting again.
                _activeNote.value = if (updated.id == 0L) {
                    updated.copy(id = db.noteDao().insertNote(updated))
                } else {
                    db.noteDao().updateNote(updated)
                    updated
                }
            }
            // Sync starts after the lock is released. syncNow itself does nothing while another
            // sync is running or when logged out.
            if (_autoSyncEnabled.value && _isLoggedIn.value) syncNow()
        }
    }

    // Changes one stored note as it stands now: the open note is read back from activeNote (which holds
    // its id once its first save has run), any other from the database, so back-to-back changes all stay.
    private fun changeNote(note: NoteEntity, change: suspend (NoteEntity) -> Unit) {
        // The target is read inside the lock, so a change queued behind a save sees that save's
        // result.
        viewModelScope.launch {
            noteMutex.withLock {
                val active = _activeNote.value
                // id 0 is an editor note passed in before its first save. Once the lock is held,
                // activeNote already carries the inserted id. A note that is no longer in the
                // database falls back to the copy passed in.
                val target = if (active != null && (note.id == 0L || note.id == active.id)) active
                    else db.noteDao().getNoteById(note.id) ?: note
                // The change runs while the lock is still held, so reading the target and writing
                // it happen as one step.
                change(target)
            }
        }
    }

    /**
     * After writing, the change is mirrored into activeNote when it is the open note, so the
     * editor shows the new pin, folder, tag or trash state.
     */
    private suspend fun storeChange(note: NoteEntity) {
        db.noteDao().updateNote(note)
        if (_activeNote.value?.id == note.id) _activeNote.value = note
    }

    fun togglePin(note: NoteEntity) = changeNote(note) { storeChange(it.copy(isPinned = !it.isPinned)) }

    fun moveNoteToFolder(note: NoteEntity, folderId: Long?) = changeNote(note) { storeChange(it.copy(folderId = folderId)) }

    /**
     * A null tag is stored as "", which NoteEntity treats as no tag.
     */
    fun setNoteTag(note: NoteEntity, tag: String?) = changeNote(note) { storeChange(it.copy(tag = tag ?: "")) }

    fun restoreNote(note: NoteEntity) = changeNote(note) { storeChange(it.copy(isTrash = false)) }

    /**
     * Trashing the open note clears activeNote and leaves the editor for Main. On any other
     * screen, only activeNote is cleared.
     */
    fun moveToTrash(note: NoteEntity) = changeNote(note) { target ->
        db.noteDao().updateNote(target.copy(isTrash = true))
        if (_activeNote.value?.id == target.id) {
            _activeNote.value = null
            if (_currentScreen.value is Screen.Editor) _currentScreen.value = Screen.Main
        }
    }

    fun duplicateNote(note: NoteEntity) = changeNote(note) { target ->
        val now = System.currentTimeMillis()
        // id 0 makes Room insert a new row. The copy is unpinned and gets fresh timestamps, but
        // keeps the folder, tag, checklist and trash flag.
        db.noteDao().insertNote(target.copy(id = 0, isPinned = false, createdAt = now, updatedAt = now))
    }

    /**
     * The row is deleted by the id of the freshly read target.
     */
    fun deletePermanently(note: NoteEntity) = changeNote(note) { db.noteDao().deleteNoteById(it.id) }

    fun emptyTrash() {
        // Emptying the trash takes the same lock, so it cannot interleave with a save or any other
        // note change.
        viewModelScope.launch { noteMutex.withLock { db.noteDao().emptyTrash() } }
    }

    fun createFolder(name: String) {
        // The folder name is trimmed before it is stored.
        viewModelScope.launch { db.folderDao().insertFolder(FolderEntity(name = name.trim())) }
    }

    fun createTag(name: String, color: String) {
        // The colour is stored exactly as given, for example "#3F51B5" from NewTagDialog.
        viewModelScope.launch { db.tagDao().insertTag(TagEntity(name = name.trim(), colorHex = color)) }
    }

    // ---- Settings ----

    fun setTheme(id: InkpadThemeId) {
        // Each setter writes the pref first and then the flow, using the key the constructor reads
        // back.
        prefs.edit().putString("theme", id.name).apply()
        _currentTheme.value = InkpadThemes.getTheme(id)
    }

    fun setFont(font: InkpadFont) {
        prefs.edit().putString("font", font.name).apply()
        _currentFont.value = font
    }

    fun setFontSize(size: Int) {
        prefs.edit().putInt("font_size", size).apply()
        _fontSize.value = size
    }

    fun setLanguage(lang: AppLanguage) {
        prefs.edit().putString("language", lang.name).apply()
        _language.value = lang
        // The strings are swapped together with the language, so screens reading strings switch at
        // once.
        _strings.value = LocalizationManager.get(lang)
    }

    /**
     * One writer serves all the boolean settings. The key passed here must match the key read when
     * the flow was created.
     */
    private fun setFlag(key: String, flow: MutableStateFlow<Boolean>, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
        flow.value = value
    }

    fun setLinedPaper(enabled: Boolean) = setFlag("lined_paper", _linedPaperEnabled, enabled)
    fun setStrikethrough(enabled: Boolean) = setFlag("strikethrough", _strikethroughEnabled, enabled)
    fun setShowLastModified(enabled: Boolean) = setFlag("show_last_modified", _showLastModified, enabled)
    fun setShowContentPreview(enabled: Boolean) = setFlag("show_content_preview", _showContentPreview, enabled)
    fun setAutoSync(enabled: Boolean) = setFlag("auto_sync", _autoSyncEnabled, enabled)
    fun setPinLock(enabled: Boolean) = setFlag("pin_lock", _isPinLockEnabled, enabled)

    // ---- Cloud account ----

    fun loginWithEmail(email: String) {
        val address = email.trim()
        // A blank or malformed address only sets the example-address string as the sync message
        // and changes nothing else.
        if (address.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            _syncMessage.value = _strings.value.placeholderGmailEx
            return
        }
        prefs.edit().putString("user_email", address).apply()
        _userEmail.value = address
        _isLoggedIn.value = true
        viewModelScope.launch {
            // The download runs on the IO dispatcher. When there is no backup for the address, the
            // login stands and no message is shown.
            val backup = withContext(Dispatchers.IO) { cloudServer.download(address) } ?: return@launch
            // The import runs under the note lock so it cannot interleave with saves or other note
            // changes.
            val result = noteMutex.withLock { InkpadZipManager.importFromZipBytes(db, backup) }
            _syncMessage.value = if (result.success) _strings.value.msgDriveRestoredSuccess else result.message
        }
    }

    fun syncNow() {
        // The guard and the flag are set before launching, so a second call made before this sync
        // ends returns immediately.
        if (!_isLoggedIn.value || _isSyncing.value) return
        _isSyncing.value = true
        viewModelScope.launch {
            try {
                val zip = exportZip()
                // The upload goes to whichever email is logged in at that moment.
                withContext(Dispatchers.IO) { cloudServer.upload(_userEmail.value, zip) }
                val now = System.currentTimeMillis()
                prefs.edit().putLong("last_sync_time", now).apply()
                _lastSyncTime.value = now
                _syncMessage.value = _strings.value.msgDriveBackedUpSuccess
            } catch (e: Exception) {
                // An exception without a message sets null, which clears any shown message.
                _syncMessage.value = e.message
            } finally {
                // finally resets the flag on failure too, so a failed sync does not block later
                // ones.
                _isSyncing.value = false
            }
        }
    }

    /**
     * The deletes run later in the coroutine, but the prefs and flows below reset at once, so the
     * logged-out state shows before the data is gone.
     */
    fun logoutAndResetApp() {
        viewModelScope.launch {
            noteMutex.withLock {
                db.noteDao().deleteAll()
                db.folderDao().deleteAll()
                db.tagDao().deleteAll()
                _activeNote.value = null
            }
        }
        // Only the account keys are removed. Theme, font, language and flag settings stay.
        prefs.edit().remove("user_email").remove("last_sync_time").apply()
        _userEmail.value = ""
        _isLoggedIn.value = false
        _lastSyncTime.value = 0L
        _selectedFolderId.value = null
        _selectedTag.value = null
        _searchQuery.value = ""
        _currentScreen.value = Screen.Main
    }

    fun dismissSyncMessage() {
        _syncMessage.value = null
    }

    fun dismissZipMessage() {
        _zipOperationMessage.value = null
    }

    // ---- ZIP export and import ----

    private suspend fun exportZip(): ByteArray = InkpadZipManager.createExportZip(
        db.noteDao().getAllNotesDirect(), db.folderDao().getAllFoldersDirect(), db.tagDao().getAllTagsDirect()
    )

    /**
     * The file goes into the public Downloads folder under a name made unique by the millisecond
     * clock. The message and the callback both report its full path.
     */
    fun exportToDownloads(callback: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val zip = exportZip()
                val file = withContext(Dispatchers.IO) {
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    dir.mkdirs()
                    // writeBytes creates or overwrites the file with the whole zip in one call.
                    File(dir, "notes_backup_${System.currentTimeMillis()}.zip").apply { writeBytes(zip) }
                }
                _zipOperationMessage.value = "${_strings.value.notifSaved}: ${file.absolutePath}"
                callback(true, file.absolutePath)
            } catch (e: Exception) {
                _zipOperationMessage.value = e.message
                callback(false, e.message ?: "")
            }
        }
    }

    fun exportToUri(uri: Uri, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val zip = exportZip()
                withContext(Dispatchers.IO) {
                    // openOutputStream can return null. The !! then throws, and the catch below
                    // reports it like any other failure.
                    getApplication<Application>().contentResolver.openOutputStream(uri)!!.use { it.write(zip) }
                }
                _zipOperationMessage.value = _strings.value.notifSaved
                callback(true)
            } catch (e: Exception) {
                _zipOperationMessage.value = e.message
                callback(false)
            }
        }
    }

    /**
     * A read failure is turned into a failed ZipImportResult, so the callback always receives a
     * result.
     */
    fun importFromZipUri(uri: Uri, callback: (ZipImportResult) -> Unit) {
        viewModelScope.launch {
            val result = try {
                val bytes = withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }
                // Only the import holds the note lock; reading the file happens before it is
                // taken.
                noteMutex.withLock { InkpadZipManager.importFromZipBytes(db, bytes) }
            } catch (e: Exception) {
                ZipImportResult(success = false, message = e.message ?: "")
            }
            // The import's own message is shown whether it succeeded or failed.
            _zipOperationMessage.value = result.message
            callback(result)
        }
    }
}
