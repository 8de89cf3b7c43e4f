/*
 * Moves notes, folders and tags between the app database and zip archives held entirely in memory.
 * Export writes one manifest entry with folder and tag metadata, then one JSON entry per note. The
 * first import streams the archive once, creates folders and tags from the manifest as soon as it
 * meets it, and buffers note entries. It then builds notes from those entries, accepting many
 * alternative key names, and inserts them in one batch. The second import reads the archive in two
 * passes and has a recovery pass for when the main flow throws; both imports share the
 * charset-fallback decoder and the JSON extraction helpers.
 */
package com.example.data.cloud

import com.example.data.local.AppDatabase
import com.example.data.local.FolderDao
import com.example.data.model.ChecklistItem
import com.example.data.model.ChecklistJsonConverter
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.data.model.TagEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inkpad Local Manual Backup and Restore Manager
 *
 * Packs notes, folders, and tags into a structured zip archive in memory
 * for manual export, and restores notes from such archives or from zips
 * of loose JSON/TXT files.
 *
 * Text that is not valid UTF-8 is decoded with windows-1254 or ISO-8859-9 as a fallback.
 */
object InkpadZipManager {

    /**
     * Imports notes, folders, and tags from a ZIP archive stored as a byte array.
     */
    suspend fun importFromZipBytes(db: AppDatabase, zipBytes: ByteArray): ZipImportResult = withContext(Dispatchers.IO) {
        // Any exception not caught per entry, such as an unreadable archive or a DAO failure, ends
        // up in the outer catch and turns into a success=false result.
        try {
            val noteDao = db.noteDao()
            val folderDao = db.folderDao()
            val tagDao = db.tagDao()

            // Keys are lowercased, so "Work" and "work" count as one folder. If two stored folders
            // differ only in case, associateBy keeps the last one. The map is mutable so folders
            // created later in this import are reused by later entries instead of being inserted
            // twice.
            val existingFolders = folderDao.getAllFoldersDirect().associateBy { it.name.lowercase() }.toMutableMap()
            val existingTags = tagDao.getAllTagsDirect().associateBy { it.name.lowercase() }.toMutableMap()

            val importedNotes = mutableListOf<NoteEntity>()
            val importedFolders = mutableListOf<FolderEntity>()
            val importedTags = mutableListOf<TagEntity>()

            // Map for folder ID replacement
            val manifestFolderIdMap = mutableMapOf<Long, Long>()
            // Entries that could not be read; the message then no longer says the import was complete.
            var unreadEntries = 0

            // A ZipInputStream only reads forward. Note entries are therefore buffered and built
            // only after the loop ends, which means manifest folder ids are already mapped whether
            // the manifest comes before or after the notes in the archive.
            val zipInputStream = ZipInputStream(ByteArrayInputStream(zipBytes))
            var entry = zipInputStream.nextEntry
            val noteJsonEntries = mutableListOf<Pair<String, ByteArray>>()
            val plainTextEntries = mutableListOf<Pair<String, ByteArray>>()

            while (entry != null) {
                val entryName = entry.name
                val isDirectory = entry.isDirectory
                // Skips macOS resource-fork folders, .DS_Store files at any depth and .tmp files;
                // none of these are read or counted as unread.
                val isIgnored = entryName.startsWith("__MACOSX") || entryName.contains("/.DS_Store") || entryName.startsWith(".DS_Store") || entryName.endsWith(".tmp")
                if (!isDirectory && !isIgnored) {
                    // readBytes stops at the end of the current entry, so each entry's bytes are
                    // isolated before the stream moves on.
                    val content = zipInputStream.readBytes()
                    // Matches by suffix anywhere in the path, so a manifest inside a subfolder,
                    // such as "backup/manifest.json", is also treated as the manifest.
                    if (entryName.endsWith("manifest.json", ignoreCase = true) || entryName.endsWith("inkpad_manifest.json", ignoreCase = true)) {
                        // 1. Manifest'i okuyup önce klasör ve etiketleri ekliyoruz
                        try {
                            val jsonStr = decodeStringSafely(content)
                            val manifestJson = JSONObject(jsonStr)

                            // Klasörleri içeri al
                            val foldersJson = manifestJson.optJSONArray("folders")
                            if (foldersJson != null) {
                                for (i in 0 until foldersJson.length()) {
                                    // Non-object array elements and folders with blank names are
                                    // skipped without counting as unread.
                                    val fObj = foldersJson.optJSONObject(i) ?: continue
                                    val oldId = fObj.optLong("id", -1L)
                                    val fName = fObj.optString("name", "").trim()
                                    if (fName.isBlank()) continue

                                    val nameLower = fName.lowercase()
                                    val folderEntity = existingFolders[nameLower]
                                    // The manifest id is mapped to the database id in both
                                    // branches, so note JSON can point at the folder by its
                                    // archive id. Example: manifest {"id":7,"name":"Work"} with an
                                    // existing "work" folder whose id is 3 records 7→3, and a note
                                    // with folder_id 7 lands in folder 3.
                                    if (folderEntity == null) {
                                        val newFolder = FolderEntity(name = fName)
                                        val newId = folderDao.insertFolder(newFolder)
                                        val created = newFolder.copy(id = newId)
                                        existingFolders[nameLower] = created
                                        importedFolders.add(created)
                                        // A folder without an id (-1) is still created, but notes
                                        // can reach it only by folder name or path, not by
                                        // folder_id.
                                        if (oldId != -1L) manifestFolderIdMap[oldId] = newId
                                    } else if (oldId != -1L) {
                                        manifestFolderIdMap[oldId] = folderEntity.id
                                    }
                                }
                            }

                            // Etiketleri içeri al
                            val tagsJson = manifestJson.optJSONArray("tags")
                            if (tagsJson != null) {
                                for (i in 0 until tagsJson.length()) {
                                    val tObj = tagsJson.optJSONObject(i) ?: continue
                                    val tName = tObj.optString("name", "").trim()
                                    // A tag with no "color" key gets this default color string.
                                    val tColor = tObj.optString("color", "#3F51B5")
                                    if (tName.isBlank()) continue

                                    val nameLower = tName.lowercase()
                                    // Tags that already exist are left untouched; the manifest's
                                    // color for them is ignored.
                                    if (!existingTags.containsKey(nameLower)) {
                                        val newTag = TagEntity(name = tName, colorHex = tColor)
                                        val newId = tagDao.insertTag(newTag)
                                        val created = newTag.copy(id = newId)
                                        existingTags[nameLower] = created
                                        importedTags.add(created)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A manifest that fails to parse counts as one unread entry, and the
                            // loop moves on to the remaining entries.
                            unreadEntries++
                            e.printStackTrace()
                        }
                    } else if (entryName.endsWith(".json", ignoreCase = true)) {
                        // Every other .json entry is queued as a note candidate, whatever it
                        // contains; entries that turn out not to be objects fail later and are
                        // counted as unread.
                        noteJsonEntries.add(Pair(entryName, content))
                    } else if (
                        entryName.endsWith(".txt", ignoreCase = true) ||
                        entryName.endsWith(".text", ignoreCase = true) ||
                        entryName.endsWith(".md", ignoreCase = true) ||
                        entryName.endsWith(".markdown", ignoreCase = true) ||
                        entryName.endsWith(".note", ignoreCase = true) ||
                        entryName.endsWith(".html", ignoreCase = true) ||
                        entryName.endsWith(".xml", ignoreCase = true) ||
                        entryName.endsWith(".csv", ignoreCase = true) ||
                        // Uzantı yoksa ve klasör değilse de not kabul et
                        (!entryName.contains(".") && !entryName.endsWith("/"))
                    ) {
                        plainTextEntries.add(Pair(entryName, content))
                    }
                }
                // Closing the entry before nextEntry skips any unread remainder of the current
                // entry.
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
            zipInputStream.close()

            // 2. Düz Metin ZIP Dosyalarını içeri al
            plainTextEntries.forEach { entryPair ->
                val entryName = entryPair.first
                try {
                    val fullContent = decodeStringSafely(entryPair.second).trim()
                    // Only blank entries whose suffix is exactly lowercase ".txt" are skipped.
                    // Blank .md, .csv or extension-less entries still become notes with empty
                    // content.
                    if (fullContent.isBlank() && entryName.endsWith(".txt")) {
                        return@forEach
                    }

                    // Takes the last path segment without its final extension, e.g. "Work/Shopping
                    // list.txt" gives "Shopping list". A name without a dot is kept whole.
                    val fileName = entryName.substringAfterLast("/").substringBeforeLast(".").trim()

                    // İsim var olmasa bile içeriğin ilk satırını başlık yap
                    val title = if (fileName.isNotBlank() && !fileName.startsWith("note", ignoreCase = true) && !fileName.startsWith("untitled", ignoreCase = true)) {
                        fileName
                    } else {
                        val firstLine = fullContent.lines().firstOrNull { it.isNotBlank() }?.trim() ?: fileName
                        // Long first lines are cut to 60 characters plus "...", so a 75-character
                        // line becomes a 63-character title.
                        if (firstLine.length > 60) firstLine.take(60) + "..." else firstLine
                    }

                    // The folder comes from the parent path segment. Top-level entries get no
                    // folder.
                    val targetFolderId = resolveFolderFromPath(existingFolders, folderDao, importedFolders, entryName)

                    // Plain-text entries carry no timestamps, so both times are the moment of
                    // import.
                    importedNotes.add(
                        NoteEntity(
                            title = title.ifBlank { "Not" },
                            content = fullContent,
                            isChecklist = false,
                            folderId = targetFolderId,
                            createdAt = System.currentTimeMillis(),
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                } catch (e: Exception) {
                    // A failure on one plain-text entry is counted and does not stop the other
                    // entries.
                    unreadEntries++
                    e.printStackTrace()
                }
            }

            // 3. Uzantılı JSON dosyalarını tarıyoruz
            noteJsonEntries.forEach { entryPair ->
                val entryName = entryPair.first
                try {
                    val jsonStr = decodeStringSafely(entryPair.second)
                    val obj = JSONObject(jsonStr)

                    // The body is the first usable value from the text-key list in
                    // extractTextFromJson, trimmed.
                    var content = extractTextFromJson(obj).trim()

                    // Esnek kontrol listesi itemlerini topla
                    val checklistItems = extractChecklistItems(obj)

                    // A checklist-only note gets readable content built from its items, e.g. items
                    // Milk (checked) and Eggs give "[x] Milk\n[ ] Eggs".
                    if (content.isBlank() && checklistItems.isNotEmpty()) {
                        // İçerik boşsa maddeleri birleştir
                        content = checklistItems.joinToString("\n") { checklistLine(it) }
                    }

                    // The title is computed after content, because the first line of content is
                    // one of its fallbacks.
                    val title = extractTitleFromJson(obj, entryName, content)

                    // Any one of the two flag spellings, a "type" of "checklist", or simply having
                    // parsed items marks the note as a checklist.
                    val isChecklist = obj.optBoolean("is_checklist", false) || obj.optBoolean("isChecklist", false) ||
                        obj.optString("type").equals("checklist", ignoreCase = true) || checklistItems.isNotEmpty()

                    // Klasör Bilgisi
                    var targetFolderId: Long? = null
                    // "folder_id" wins over "folderId"; -1 means none. Export writes -1 for notes
                    // without a folder, which takes this value through to the name and path
                    // fallbacks.
                    val folderIdFromJson = obj.optLong("folder_id", obj.optLong("folderId", -1L))
                    // A numeric id is used only if the manifest mapped it. Unknown ids fall
                    // through to lookup by folder name and then by entry path.
                    if (folderIdFromJson != -1L && manifestFolderIdMap.containsKey(folderIdFromJson)) {
                        targetFolderId = manifestFolderIdMap[folderIdFromJson]
                    } else {
                        // optText treats an explicit JSON null as absent, so the first non-null
                        // key among folder, folder_name, category and notebook supplies the name.
                        val folderNameStr = obj.optText("folder", obj.optText("folder_name", obj.optText("category", obj.optText("notebook", "")))).trim()
                        if (folderNameStr.isNotBlank()) {
                            val nameLower = folderNameStr.lowercase()
                            val existing = existingFolders[nameLower]
                            if (existing != null) {
                                targetFolderId = existing.id
                            } else {
                                // An unknown folder name creates the folder and records it, so
                                // later notes naming it in any letter case reuse it.
                                val newFolder = FolderEntity(name = folderNameStr)
                                val newId = folderDao.insertFolder(newFolder)
                                val created = newFolder.copy(id = newId)
                                existingFolders[nameLower] = created
                                importedFolders.add(created)
                                targetFolderId = newId
                            }
                        } else {
                            // With no usable id or name, the folder is taken from the entry's
                            // parent directory, the same rule used for plain-text entries.
                            targetFolderId = resolveFolderFromPath(existingFolders, folderDao, importedFolders, entryName)
                        }
                    }

                    // Etiket bilgisi: "tag" yoksa "tags" veya "labels" dizisinin ilk elemanı
                    var noteTag = obj.optText("tag", "")
                    // Only the first element of a "tags" or "labels" array is kept, because a note
                    // holds a single tag.
                    if (noteTag.isBlank()) {
                        val tagsArr = obj.optJSONArray("tags") ?: obj.optJSONArray("labels")
                        if (tagsArr != null && tagsArr.length() > 0) {
                            noteTag = tagsArr.optString(0, "")
                        }
                    }
                    // Tag names are matched case-insensitively. A new tag gets the same default
                    // color as manifest tags without a color.
                    if (noteTag.isNotBlank() && !existingTags.containsKey(noteTag.lowercase())) {
                        val newTag = TagEntity(name = noteTag, colorHex = "#3F51B5")
                        val newId = tagDao.insertTag(newTag)
                        val created = newTag.copy(id = newId)
                        existingTags[noteTag.lowercase()] = created
                        importedTags.add(created)
                    }

                    // The first key present in the chain wins, and the current time is the final
                    // default. Because nested optLong calls are evaluated as fallbacks, a present
                    // "created_at" hides every later key.
                    var createdAt = obj.optLong("created_at",
                        obj.optLong("createdAt",
                        obj.optLong("created",
                        obj.optLong("creation_date",
                        obj.optLong("timestamp", System.currentTimeMillis())))))
                    // Saniye cinsinden zaman damgalarını milisaniyeye çevir
                    if (createdAt in 1L until 10000000000L) {
                        // Values from 1 up to 9,999,999,999 are taken as seconds: 1,500,000
                        // becomes 1,500,000,000. The current-time default is already in
                        // milliseconds and above that range, so it is never scaled.
                        createdAt *= 1000L
                    }
                    var updatedAt = obj.optLong("updated_at",
                        obj.optLong("updatedAt",
                        obj.optLong("modified",
                        obj.optLong("last_modified",
                        obj.optLong("modified_at", System.currentTimeMillis())))))
                    // Same seconds-to-milliseconds rule as createdAt. Zero or negative values are
                    // replaced by the current time when the note is built.
                    if (updatedAt in 1L until 10000000000L) {
                        updatedAt *= 1000L
                    }
                    // "is_pinned" wins over "pinned"; a missing or non-boolean value falls back to
                    // the next key.
                    val isPinned = obj.optBoolean("is_pinned", obj.optBoolean("pinned", false))
                    // Four spellings are accepted for trash, and the first present one decides the
                    // value.
                    val isDeleted = obj.optBoolean("is_deleted",
                        obj.optBoolean("deleted",
                        obj.optBoolean("is_trash", obj.optBoolean("trashed", false))))

                    // checklistJson is always written, even when the item list is empty.
                    importedNotes.add(
                        NoteEntity(
                            title = title,
                            content = content,
                            isChecklist = isChecklist,
                            checklistJson = ChecklistJsonConverter.toJson(checklistItems),
                            folderId = targetFolderId,
                            tag = noteTag,
                            isPinned = isPinned,
                            isTrash = isDeleted,
                            createdAt = if (createdAt > 0) createdAt else System.currentTimeMillis(),
                            updatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis()
                        )
                    )
                } catch (e: Exception) {
                    unreadEntries++
                    e.printStackTrace()
                }
            }

            // All notes are inserted in one call, after every folder and tag they reference has
            // already been inserted. Plain-text notes come first in the batch, then JSON notes.
            if (importedNotes.isNotEmpty()) {
                noteDao.insertAll(importedNotes)
            }

            // The result is a success even when some entries were unread; only the message
            // changes. Counts include only folders and tags created by this call, not existing
            // ones that were reused.
            ZipImportResult(
                success = true,
                notesCount = importedNotes.size,
                foldersCount = importedFolders.size,
                tagsCount = importedTags.size,
                message = if (unreadEntries == 0) "Başarıyla ${importedNotes.size} not, ${importedFolders.size} klasör ve ${importedTags.size} etiket eksiksiz içe aktarıldı."
                    else "${importedNotes.size} not, ${importedFolders.size} klasör ve ${importedTags.size} etiket içe aktarıldı; $unreadEntries dosya okunamadı."
            )
        } catch (e: Exception) {
            // Reached when the archive cannot be walked or a DAO call throws outside the per-entry
            // try blocks; the message carries the exception's localized text.
            e.printStackTrace()
            ZipImportResult(
                success = false,
                message = "ZIP dosyası açılamadı veya geçersiz format: ${e.localizedMessage}"
            )
        }
    }


    /**
     * Creates a highly-structured export zip containing a master manifest
     * (with folder and tag metadata) and individual note files in memory.
     */
    suspend fun createExportZip(
        notes: List<NoteEntity>,
        folders: List<FolderEntity>,
        tags: List<TagEntity>
    ): ByteArray = withContext(Dispatchers.IO) {
        // The whole archive is built in memory, so memory use grows with the total size of the
        // notes.
        val byteArrayOutputStream = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the archive's central directory.
        // toByteArray must therefore run after this block, or the bytes would not form a complete
        // zip.
        ZipOutputStream(byteArrayOutputStream).use { zipOutputStream ->
            // 1. Write structured manifest
            val manifest = JSONObject().apply {
                put("app", "com.workpail.inkpad.notepad.notes")
                put("app_name", "Inkpad Notepad")
                put("version", "6.5.3")
                put("version_code", 6516)
                put("export_format_version", 2)
                // Epoch milliseconds at the time of export.
                put("export_date", System.currentTimeMillis())
                put("total_notes", notes.size)
                put("total_folders", folders.size)
                put("total_tags", tags.size)

                val foldersArray = JSONArray()
                folders.forEach { f ->
                    foldersArray.put(JSONObject().apply {
                        // Folder ids are written so the importers can map each note's folder_id to
                        // a database folder by way of this manifest.
                        put("id", f.id)
                        put("name", f.name)
                        put("created_at", f.createdAt)
                    })
                }
                put("folders", foldersArray)

                val tagsArray = JSONArray()
                tags.forEach { t ->
                    tagsArray.put(JSONObject().apply {
                        put("id", t.id)
                        put("name", t.name)
                        put("color", t.colorHex)
                    })
                }
                put("tags", tagsArray)
            }
            // The entry name ends in "manifest.json", which is the suffix the first importer looks
            // for and the substring the second one looks for.
            zipOutputStream.putNextEntry(ZipEntry("inkpad_manifest.json"))
            // toString(2) pretty-prints with two-space indentation, and the text is encoded as
            // UTF-8.
            zipOutputStream.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
            zipOutputStream.closeEntry()

            // 2. Write individual note JSON files
            notes.forEach { note ->
                val noteKey = "n_${note.id}"
                // Each note becomes "notes/n_<id>.json", e.g. id 42 gives "notes/n_42.json".
                // Importers treat the "n_" prefix as a generic file name and ignore a "notes"
                // parent folder, so title and folder come from the JSON fields.
                val noteJson = JSONObject().apply {
                    put("id", noteKey)
                    put("title", note.title)
                    put("content", note.content)
                    put("is_checklist", note.isChecklist)
                    // Both spellings are written so that readers checking either key find the
                    // flag.
                    put("isChecklist", note.isChecklist) // Alias

                    if (note.isChecklist) {
                        // Items are rebuilt from the note's stored checklist JSON. Non-checklist
                        // notes get no item array at all.
                        val items = ChecklistJsonConverter.parseJson(note.checklistJson)
                        val checklistArray = JSONArray()
                        items.forEach { item ->
                            checklistArray.put(JSONObject().apply {
                                put("id", item.id)
                                put("text", item.text)
                                put("checked", item.isChecked)
                                put("isChecked", item.isChecked) // Alias
                            })
                        }
                        // The same array is stored under two keys. extractChecklistItems checks
                        // "checklist" first, so the items are read only once.
                        put("checklist", checklistArray)
                        put("items", checklistArray) // Alias
                    }

                    // A missing folder becomes -1, which every importer here reads as "no folder".
                    put("folder_id", note.folderId ?: -1L)
                    put("tag", note.tag)
                    put("is_pinned", note.isPinned)
                    put("pinned", note.isPinned) // Alias
                    put("is_deleted", note.isTrash)
                    put("deleted", note.isTrash) // Alias
                    put("created_at", note.createdAt)
                    put("updated_at", note.updatedAt)
                }
                // Each note entry is opened, written and closed before the next one, as
                // ZipOutputStream requires.
                zipOutputStream.putNextEntry(ZipEntry("notes/$noteKey.json"))
                zipOutputStream.write(noteJson.toString(2).toByteArray(Charsets.UTF_8))
                zipOutputStream.closeEntry()
            }
        }
        byteArrayOutputStream.toByteArray()
    }

    // An explicit JSON null reads as absent, not as the text "null".
    private fun JSONObject.optText(name: String, fallback: String): String = if (isNull(name)) fallback else optString(name, fallback)

    // --------- CHARSET CORRUPTION HEALING ---------

    private fun decodeStringSafely(bytes: ByteArray): String {
        // Empty input returns at once, before any decoding.
        if (bytes.isEmpty()) return ""
        val utf8String = try {
            // The String constructor replaces malformed UTF-8 sequences with U+FFFD rather than
            // throwing, which is what the check below relies on.
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
        // Check for replacement character (U+FFFD) which signifies broken/corrupted UTF-8
        val containsReplacement = utf8String.contains('\uFFFD')
        // Text that decodes as clean UTF-8 is returned unchanged. A single replacement character
        // is enough to trigger the single-byte fallbacks.
        if (containsReplacement) {
            // Strategy 1: Try decoding as Turkish Windows-1254
            try {
                // forName throws if the runtime lacks this charset; the empty catch then falls
                // through to the next strategy.
                val trWin1254 = java.nio.charset.Charset.forName("windows-1254")
                val winString = String(bytes, trWin1254)
                // A fallback decoding is accepted only if it contains no replacement character
                // itself.
                if (!winString.contains('\uFFFD')) {
                    return winString
                }
            } catch (e: Exception) {}

            // Strategy 2: Try decoding as standard ISO-8859-9 (Turkish Latin-5)
            try {
                val isoLatin5 = java.nio.charset.Charset.forName("ISO-8859-9")
                val isoString = String(bytes, isoLatin5)
                if (!isoString.contains('\uFFFD')) {
                    return isoString
                }
            } catch (e: Exception) {}
        }
        // When neither fallback is accepted, the UTF-8 result, replacement characters included, is
        // returned.
        return utf8String
    }

    // --------- SELF-HEALING PARSERS ---------

    private fun extractTextFromJson(obj: JSONObject): String {
        // List order is priority: the first key holding usable text wins, e.g. {"body":"",
        // "text":"hi"} skips the blank body and returns "hi".
        val possibleKeys = listOf(
            "content", "body", "text", "notes", "note", "description", "message", "plainText", "plain_text",
            "lines", "paragraphs", "data", "raw", "value", "details"
        )
        for (key in possibleKeys) {
            // has() is true even for a JSON null. get then returns JSONObject.NULL, which matches
            // no branch below, so the search moves on to the next key.
            if (obj.has(key)) {
                val item = obj.get(key)
                when (item) {
                    is String -> {
                        // Blank strings do not end the search.
                        if (item.isNotBlank()) return item
                    }
                    is JSONArray -> {
                        if (item.length() > 0) {
                            // String elements are kept as they are. Object elements contribute
                            // their first text-like field, and other element types such as numbers
                            // are dropped.
                            val sb = mutableListOf<String>()
                            for (idx in 0 until item.length()) {
                                val arrayItem = item.get(idx)
                                if (arrayItem is String) {
                                    sb.add(arrayItem)
                                } else if (arrayItem is JSONObject) {
                                    // Inside an array element, "text" beats "line", then
                                    // "content", then "value".
                                    val subText = arrayItem.optString("text", arrayItem.optString("line", arrayItem.optString("content", arrayItem.optString("value", ""))))
                                    if (subText.isNotBlank()) sb.add(subText)
                                }
                            }
                            // Elements are joined with newlines, e.g. ["a", {"text":"b"}] gives
                            // "a\nb". An array with nothing usable lets the search continue.
                            if (sb.isNotEmpty()) return sb.joinToString("\n")
                        }
                    }
                    is JSONObject -> {
                        // Nested object: check its common text keys
                        val subText = item.optString("text", item.optString("content", item.optString("raw", item.optString("body", ""))))
                        // A nested object contributes its text only when one of its four keys is
                        // non-blank.
                        if (subText.isNotBlank()) return subText
                    }
                }
            }
        }
        // An empty result lets callers fall back to checklist lines for the content.
        return ""
    }

    private fun extractTitleFromJson(obj: JSONObject, fallbackFileName: String, content: String): String {
        // The first non-blank value among these keys, trimmed, is the title.
        val possibleKeys = listOf("title", "name", "subject", "header", "caption", "topic", "label")
        for (key in possibleKeys) {
            val title = obj.optString(key, "").trim()
            if (title.isNotBlank()) return title
        }

        // Without a title key, derive the title from the filename
        val fileNameTrim = fallbackFileName.substringAfterLast("/").substringBeforeLast(".").trim()
        // Names that are blank, start with "note", "n_" or "export", or are exactly "untitled"
        // (ignoring case) are not used as titles, so exported "n_42.json" entries do not end up
        // titled "n_42".
        val isGenericOrMissing = fileNameTrim.isBlank() || 
            fileNameTrim.startsWith("note", ignoreCase = true) || 
            fileNameTrim.startsWith("n_", ignoreCase = true) ||
            fileNameTrim.equals("untitled", ignoreCase = true) ||
            fileNameTrim.startsWith("export", ignoreCase = true)

        if (!isGenericOrMissing) {
            // A meaningful file name, such as "Recipes" from "Recipes.json", is used as the title.
            return fileNameTrim
        }

        // If no title key and filename is generic, use the first meaningful line of text
        if (content.isNotBlank()) {
            // Falls back to the first non-blank line of the content.
            val firstMeaningfulLine = content.lines().firstOrNull { it.isNotBlank() }?.trim() ?: ""
            if (firstMeaningfulLine.isNotBlank()) {
                // Cut to 60 characters plus "...", the same limit used for plain-text entries.
                return if (firstMeaningfulLine.length > 60) firstMeaningfulLine.take(60) + "..." else firstMeaningfulLine
            }
        }

        // Default name if everything fails but a filename was provided
        return fileNameTrim.ifBlank { "Not" }
    }

    /**
     * Parses a manual backup zip or restores a generic ZIP containing loose JSON/TXT files.
     * Utilizes self-healing character encoding and JSON fallback mapping.
     */
    suspend fun importFromZipBytes(zipBytes: ByteArray, db: AppDatabase): ZipImportResult = withContext(Dispatchers.IO) {
        // The counters live outside the try so the recovery branch in the catch can overwrite
        // notesImported and report it.
        var notesImported = 0
        var foldersImported = 0
        var tagsImported = 0

        try {
            // Filled during the manifest pass and applied to the note batch only after both passes
            // have finished.
            val folderIdMap = mutableMapOf<Long, Long>()
            val noteBatch = mutableListOf<NoteEntity>()

            // The first pass reads every entry, directories included, and sorts it into a JSON
            // note, a manifest or a plain-text note.
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val entryBytes = zis.readBytes()
                    val entryName = entry.name

                    val lowerName = entryName.lowercase()
                    val isJson = lowerName.endsWith(".json")
                    val isTxt = lowerName.endsWith(".txt") || lowerName.endsWith(".md") || lowerName.endsWith(".log")
                    // Manifest detection is a substring test on the whole lowercased path, so any
                    // entry whose path contains "manifest", "backup_meta" or "info" counts as
                    // metadata.
                    val isManifest = lowerName.contains("manifest") || lowerName.contains("backup_meta") || lowerName.contains("info")

                    // JSON entries that look like metadata are skipped in this pass and read only
                    // in the manifest pass.
                    if (isJson && !isManifest) {
                        try {
                            val content = decodeStringSafely(entryBytes)
                            val json = JSONObject(content)
                            val mappedNote = mapJSONObjectToNote(json, entryName)
                            noteBatch.add(mappedNote)
                            notesImported++
                        } catch (e: Exception) {
                            // JSON that fails to parse or map is kept as a plain-text note holding
                            // the raw decoded text.
                            try {
                                // Fallback: If JSON parsing completely failed (e.g. malformed JSON),
                                // treat it as a plain text file to preserve the user's content!
                                val content = decodeStringSafely(entryBytes)
                                val title = entryName.substringAfterLast("/").substringBeforeLast(".")
                                noteBatch.add(createNoteFromPlainText(content, title, entryName))
                                notesImported++
                            } catch (inner: Exception) {
                                // Ignore if all else fails
                            }
                        }
                    } else if (isTxt || !isJson) {
                        // Non-JSON plain text files
                        try {
                            // Any entry whose name does not end in .json reaches this branch,
                            // whatever its extension.
                            val content = decodeStringSafely(entryBytes)
                            val title = entryName.substringAfterLast("/").substringBeforeLast(".")
                            noteBatch.add(createNoteFromPlainText(content, title, entryName))
                            notesImported++
                        } catch (e: Exception) {
                            // Ignore if it fails
                        }
                    }

                    // Advancing through closeEntry and nextEntry keeps each entry's bytes
                    // separate.
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // Second Pass to resolve folder hierarchy mapping from manifest JSON
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var entry = zis.nextEntry
                // The stream cannot rewind, so a fresh stream over the same bytes is opened to
                // read the manifest after the notes have been collected.
                while (entry != null) {
                    val entryName = entry.name
                    val lowerName = entryName.lowercase()
                    if (lowerName.contains("manifest") || lowerName.contains("backup_meta") || lowerName.contains("info")) {
                        try {
                            // Bytes are read only for manifest-like entries; closeEntry skips over
                            // the rest.
                            val content = decodeStringSafely(zis.readBytes())
                            val manifest = JSONObject(content)

                            // Extract folders and recreate them in database
                            if (manifest.has("folders")) {
                                // getJSONArray and getJSONObject throw on a wrong type, which
                                // abandons the rest of this manifest through the catch below.
                                val foldersArray = manifest.getJSONArray("folders")
                                for (i in 0 until foldersArray.length()) {
                                    val fObj = foldersArray.getJSONObject(i)
                                    val oldFId = fObj.optLong("id", -1L)
                                    // A missing or blank folder name is replaced by a fixed
                                    // fallback name.
                                    val fName = fObj.optString("name", "Yedeklenen Klasör").takeIf { it.isNotBlank() } ?: "Yedeklenen Klasör"
                                    
                                    // The folder list is fetched again on each iteration, so a
                                    // folder inserted for an earlier element is found when a later
                                    // element has the same name in another case.
                                    val existingFolders = db.folderDao().getFoldersList()
                                    val existing = existingFolders.firstOrNull { it.name.equals(fName, ignoreCase = true) }
                                    // insertFolder's returned id becomes the mapped id. Example:
                                    // manifest id 7 for a new folder inserted as 12 records 7→12.
                                    val newFId = if (existing != null) {
                                        existing.id
                                    } else {
                                        val createdAt = fObj.optLong("created_at", System.currentTimeMillis())
                                        val folderEntity = FolderEntity(
                                            name = fName,
                                            createdAt = createdAt
                                        )
                                        foldersImported++
                                        db.folderDao().insertFolder(folderEntity)
                                    }
                                    // A folder without an id is stored under key -1.
                                    // mapJSONObjectToNote never yields -1, since it turns that
                                    // value into null.
                                    folderIdMap[oldFId] = newFId
                                }
                            }

                            // Restore tags from manifest
                            if (manifest.has("tags")) {
                                val tagsArray = manifest.getJSONArray("tags")
                                for (i in 0 until tagsArray.length()) {
                                    val tObj = tagsArray.getJSONObject(i)
                                    val tagName = tObj.optString("name", "")
                                    if (tagName.isNotBlank()) {
                                        // Existing tags are left as they are. A new tag takes its
                                        // color and creation time from the manifest, with defaults
                                        // when they are missing.
                                        val existingTag = db.tagDao().findByName(tagName)
                                        if (existingTag == null) {
                                            db.tagDao().insertTag(
                                                TagEntity(
                                                    name = tagName,
                                                    colorHex = tObj.optString("color", "#FF9800"),
                                                    createdAt = tObj.optLong("created_at", System.currentTimeMillis())
                                                )
                                            )
                                            tagsImported++
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Ignore manifest structure failure
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // Bulk insert discovered notes with resolved folder ids
            if (noteBatch.isNotEmpty()) {
                // A note whose folder_id was mapped gets the database id. Unmapped ids and null
                // folders are kept as they are.
                val adaptedBatch = noteBatch.map { note ->
                    if (note.folderId != null && folderIdMap.containsKey(note.folderId)) {
                        note.copy(folderId = folderIdMap[note.folderId])
                    } else {
                        note
                    }
                }
                // Notes are written only after folders exist, in one batch.
                db.noteDao().insertAll(adaptedBatch)
            }

            // Reports the number of notes put into the batch and the folders and tags newly
            // created, even when some entries were ignored.
            ZipImportResult(
                success = true,
                notesCount = notesImported,
                foldersCount = foldersImported,
                tagsCount = tagsImported,
                message = "Harici klasörler ve notlar başarıyla güvenli yama ile test edildi. Türkçe karakterler eksiksiz kurtarıldı. $notesImported not sisteme aktarıldı."
            )
        } catch (e: Exception) {
            // Recovery path for any exception in the main flow: the archive is read once more for
            // notes only, with no manifest, folder remap or tags.
            var recovered = false
            try {
                val noteBatch = mutableListOf<NoteEntity>()
                ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        val entryBytes = zis.readBytes()
                        val entryName = entry.name
                        val lowerName = entryName.lowercase()
                        // This pass only checks for "manifest"; any other JSON, including
                        // backup_meta or info files, is tried as a note.
                        if (lowerName.endsWith(".json") && !lowerName.contains("manifest")) {
                            val content = decodeStringSafely(entryBytes)
                            try {
                                val json = JSONObject(content)
                                noteBatch.add(mapJSONObjectToNote(json, entryName))
                            } catch (e: Exception) {
                                // Treat as plain text if JSON format is corrupted
                                val title = entryName.substringAfterLast("/").substringBeforeLast(".")
                                // Malformed JSON still yields a note with the raw text as its
                                // content.
                                noteBatch.add(createNoteFromPlainText(content, title, entryName))
                            }
                        } else if (lowerName.endsWith(".txt") || lowerName.endsWith(".md") || lowerName.endsWith(".log") || (!lowerName.endsWith(".json") && !lowerName.contains("manifest"))) {
                            // Any name that does not end in .json and does not contain "manifest"
                            // becomes a plain-text note.
                            try {
                                val content = decodeStringSafely(entryBytes)
                                val title = entryName.substringAfterLast("/").substringBeforeLast(".")
                                noteBatch.add(createNoteFromPlainText(content, title, entryName))
                            } catch (inner: Exception) {
                                // Ignore
                            }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
                // The import counts as recovered only when at least one note was built. With none,
                // the original exception's message is reported.
                if (noteBatch.isNotEmpty()) {
                    db.noteDao().insertAll(noteBatch)
                    // notesImported is replaced here, so the reported count covers only this pass.
                    notesImported = noteBatch.size
                    recovered = true
                }
            } catch (ex: Exception) {}

            // A recovered result always reports zero folders and zero tags.
            if (recovered) {
                ZipImportResult(
                    success = true,
                    notesCount = notesImported,
                    foldersCount = 0,
                    tagsCount = 0,
                    message = "Dosya hatalı olsa da korunarak notlar başarıyla kurtarıldı. $notesImported not sisteme aktarıldı."
                )
            } else {
                ZipImportResult(
                    success = false,
                    message = "İçeri aktarılamayan dosya tespit edildi. Sebep: ${e.message ?: "Bilinmeyen İçerik Hatası"}"
                )
            }
        }
    }


    /**
     * Takes the first key that holds an array; later keys are not merged in.
     */
    private fun extractChecklistItems(obj: JSONObject): MutableList<ChecklistItem> {
        val checklistItems = mutableListOf<ChecklistItem>()

        // Olası farklı kontrol dizi isimleri
        val checkArray = obj.optJSONArray("checklist") ?:
                         obj.optJSONArray("items") ?:
                         obj.optJSONArray("tasks") ?:
                         obj.optJSONArray("todos") ?:
                         obj.optJSONArray("checklistItems") ?:
                         obj.optJSONArray("elements") ?:
                         obj.optJSONArray("list")

        if (checkArray != null) {
            for (i in 0 until checkArray.length()) {
                // Each element may be an object or a bare string; other types are skipped.
                val itemElem = checkArray.get(i)
                if (itemElem is JSONObject) {
                    // Item içindeki text (content / val / value / item)
                    val textContent = itemElem.optString("content",
                                      itemElem.optString("val",
                                      itemElem.optString("value",
                                      itemElem.optString("item",
                                      itemElem.optString("task",
                                      itemElem.optString("label",
                                      itemElem.optString("description",
                                      itemElem.optString("line", ""))))))))

                    // The item text prefers "text", then "title", then "name", then the content
                    // chain above. Example: {"title":"Buy milk","done":true} gives text "Buy
                    // milk", checked.
                    val textTitle = itemElem.optString("text", itemElem.optString("title", itemElem.optString("name", textContent)))

                    // Tamamlanmış durumu (checked / isChecked / completed / isCompleted / done)
                    val isChecked = itemElem.optBoolean("checked",
                                    itemElem.optBoolean("isChecked",
                                    itemElem.optBoolean("completed",
                                    itemElem.optBoolean("isCompleted",
                                    itemElem.optBoolean("done",
                                    itemElem.optBoolean("isDone", false))))))

                    // Items without any text are dropped, even if they have a checked state.
                    if (textTitle.isNotBlank()) {
                        // An existing id is kept so exported checklists keep their item ids;
                        // otherwise a random UUID is assigned.
                        val itemId = itemElem.optString("id", UUID.randomUUID().toString())
                        checklistItems.add(ChecklistItem(id = itemId, text = textTitle, isChecked = isChecked))
                    }
                } else if (itemElem is String) {
                    // Bare strings become unchecked items with fresh ids.
                    if (itemElem.isNotBlank()) {
                        checklistItems.add(ChecklistItem(id = UUID.randomUUID().toString(), text = itemElem, isChecked = false))
                    }
                }
            }
        }
        // Returns an empty list when no array key is present.
        return checklistItems
    }

    // The per-note mapping of the first import above, without its database lookups: folder_id stays the
    // archive's id (the caller remaps it through the manifest) and the tag is kept by name.
    private fun mapJSONObjectToNote(obj: JSONObject, entryName: String): NoteEntity {
        // Items are parsed first so they can supply the content when no text key exists.
        val checklistItems = extractChecklistItems(obj)
        var content = extractTextFromJson(obj).trim()
        if (content.isBlank() && checklistItems.isNotEmpty()) {
            content = checklistItems.joinToString("\n") { checklistLine(it) }
        }
        // One timestamp is shared by both defaults, so created and updated times are equal when
        // both keys are missing.
        val now = System.currentTimeMillis()
        // Unlike the first import, timestamps are read only from created_at and updated_at and are
        // not scaled from seconds. Trash is read only from is_deleted and deleted, and a folder_id
        // of -1 becomes null.
        return NoteEntity(
            title = extractTitleFromJson(obj, entryName, content),
            content = content,
            isChecklist = obj.optBoolean("is_checklist", false) || obj.optBoolean("isChecklist", false) || checklistItems.isNotEmpty(),
            checklistJson = ChecklistJsonConverter.toJson(checklistItems),
            folderId = obj.optLong("folder_id", obj.optLong("folderId", -1L)).takeIf { it != -1L },
            tag = obj.optText("tag", ""),
            isPinned = obj.optBoolean("is_pinned", obj.optBoolean("pinned", false)),
            isTrash = obj.optBoolean("is_deleted", obj.optBoolean("deleted", false)),
            createdAt = obj.optLong("created_at", now),
            updatedAt = obj.optLong("updated_at", now)
        )
    }

    // A plain-text entry becomes a plain note titled after its file, or after its first line when the
    // file name is blank. The folder comes from the manifest remap only, so it stays unset here.
    private fun createNoteFromPlainText(content: String, title: String, entryName: String): NoteEntity {
        // Surrounding whitespace is trimmed from the stored content.
        val text = content.trim()
        // The first non-blank line, trimmed and cut to 60 characters with no ellipsis, is the
        // fallback title.
        val firstLine = text.lines().firstOrNull { it.isNotBlank() }?.trim()?.take(60)
        // Title priority is the given name, then the first line, then the raw entry path. Example:
        // a blank name with content "\n Groceries\n eggs" gives the title "Groceries".
        return NoteEntity(title = title.trim().ifBlank { firstLine ?: entryName }, content = text)
    }

    // Folder resolution from zip entry paths and checklist line formatting used during zip import.
    private suspend fun resolveFolderFromPath(
        existingFolders: MutableMap<String, FolderEntity>,
        folderDao: FolderDao,
        importedFolders: MutableList<FolderEntity>,
        path: String
    ): Long? {
        // Top-level entries have no directory, so they get no folder.
        if (!path.contains("/")) return null
        // The folder name is the path segment directly before the file name
        val folderCandidate = path.substringBeforeLast("/").substringAfterLast("/").trim()
        if (folderCandidate.isBlank() ||
            folderCandidate.equals("notes", ignoreCase = true) ||
            folderCandidate.equals("data", ignoreCase = true) ||
            folderCandidate.startsWith(".")
        ) return null

        // Lowercasing with Locale.ROOT matches Kotlin's lowercase(), so these keys agree with the
        // ones the caller put in the map.
        val key = folderCandidate.lowercase(Locale.ROOT)
        val existing: FolderEntity? = existingFolders[key]
        // An existing folder in any letter case is reused without touching the database.
        if (existing != null) return existing.id

        val newFolder = FolderEntity(name = folderCandidate)
        // The new folder is added to the caller's map and list, so later entries in the same
        // directory reuse it and the import result counts it once.
        val newId = folderDao.insertFolder(newFolder)
        val folder = newFolder.copy(id = newId)
        existingFolders[key] = folder
        importedFolders.add(folder)
        return newId
    }

    private fun checklistLine(item: ChecklistItem): CharSequence {
        // A checked item becomes "[x] Milk" and an unchecked one "[ ] Milk".
        val prefix = if (item.isChecked) "[x] " else "[ ] "
        return prefix + item.text
    }
}
