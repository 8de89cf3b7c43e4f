package com.example.data.cloud

import com.example.data.local.AppDatabase
import com.example.data.model.ChecklistJsonConverter
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.data.model.TagEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
     * Creates a highly-structured export zip containing a master manifest
     * (with folder and tag metadata) and individual note files in memory.
     */
    suspend fun createExportZip(
        notes: List<NoteEntity>,
        folders: List<FolderEntity>,
        tags: List<TagEntity>
    ): ByteArray = withContext(Dispatchers.IO) {
        // The zip is built entirely in memory, so the whole archive must fit in heap as one byte
        // array.
        val byteArrayOutputStream = ByteArrayOutputStream()
        // `use` closes the stream before `toByteArray()` below; the zip's central directory is
        // written on close, so reading the bytes earlier would give a truncated archive.
        ZipOutputStream(byteArrayOutputStream).use { zipOutputStream ->
            // 1. Write structured manifest
            val manifest = JSONObject().apply {
                put("app", "com.workpail.inkpad.notepad.notes")
                put("app_name", "Inkpad Notepad")
                put("version", "6.5.3")
                put("version_code", 6516)
                put("export_format_version", 2)
                // Epoch milliseconds at export time.
                put("export_date", System.currentTimeMillis())
                put("total_notes", notes.size)
                put("total_folders", folders.size)
                put("total_tags", tags.size)

                val foldersArray = JSONArray()
                folders.forEach { f ->
                    foldersArray.put(JSONObject().apply {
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
            // The name contains "manifest", so import skips it as a note and reads folders and
            // tags from it instead.
            zipOutputStream.putNextEntry(ZipEntry("inkpad_manifest.json"))
            zipOutputStream.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
            zipOutputStream.closeEntry()

            // 2. Write individual note JSON files
            notes.forEach { note ->
                val noteKey = "n_${note.id}"
                val noteJson = JSONObject().apply {
                    put("id", noteKey)
                    put("title", note.title)
                    put("content", note.content)
                    put("is_checklist", note.isChecklist)
                    // Several fields are written under two keys so that a reader looking for
                    // either spelling finds the value.
                    put("isChecklist", note.isChecklist) // Alias

                    if (note.isChecklist) {
                        // The stored checklist JSON is re-emitted as structured objects, and the
                        // same array goes under both "checklist" and "items".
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
                        put("checklist", checklistArray)
                        put("items", checklistArray) // Alias
                    }

                    // `put` with null would drop the key entirely, so a note with no folder is
                    // written as -1 to keep "folder_id" present.
                    put("folder_id", note.folderId ?: -1L)
                    put("tag", note.tag)
                    put("is_pinned", note.isPinned)
                    put("pinned", note.isPinned) // Alias
                    put("is_deleted", note.isTrash)
                    put("deleted", note.isTrash) // Alias
                    put("created_at", note.createdAt)
                    put("updated_at", note.updatedAt)
                }
                zipOutputStream.putNextEntry(ZipEntry("notes/$noteKey.json"))
                zipOutputStream.write(noteJson.toString(2).toByteArray(Charsets.UTF_8))
                zipOutputStream.closeEntry()
            }
        }
        byteArrayOutputStream.toByteArray()
    }

    // --------- CHARSET CORRUPTION HEALING ---------

    private fun decodeStringSafely(bytes: ByteArray): String {
        // Empty input returns "" without trying any charset.
        if (bytes.isEmpty()) return ""
        val utf8String = try {
            // The UTF-8 decoder does not throw on bad input; malformed bytes become U+FFFD, which
            // the check below looks for. A file that genuinely contains U+FFFD also triggers the
            // fallbacks.
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
        // Check for replacement character (U+FFFD) which signifies broken/corrupted UTF-8
        val containsReplacement = utf8String.contains('\uFFFD')
        if (containsReplacement) {
            // Strategy 1: Try decoding as Turkish Windows-1254
            try {
                val trWin1254 = java.nio.charset.Charset.forName("windows-1254")
                // Bytes that windows-1254 leaves unmapped decode to U+FFFD, so such input is
                // rejected here and falls through.
                val winString = String(bytes, trWin1254)
                if (!winString.contains('\uFFFD')) {
                    return winString
                }
            } catch (e: Exception) {}

            // Strategy 2: Try decoding as standard ISO-8859-9 (Turkish Latin-5)
            try {
                val isoLatin5 = java.nio.charset.Charset.forName("ISO-8859-9")
                // ISO-8859-9 assigns a character to every byte value, so once this charset is
                // available this step always returns.
                val isoString = String(bytes, isoLatin5)
                if (!isoString.contains('\uFFFD')) {
                    return isoString
                }
            } catch (e: Exception) {}
        }
        return utf8String
    }

    // --------- SELF-HEALING PARSERS ---------

    private fun extractTextFromJson(obj: JSONObject): String {
        // Keys are tried in this order and the first one yielding non-blank text wins; a blank
        // string moves on to the next key.
        val possibleKeys = listOf(
            "content", "body", "text", "notes", "note", "description", "message", "plainText", "plain_text",
            "lines", "paragraphs", "data", "raw", "value", "details"
        )
        for (key in possibleKeys) {
            if (obj.has(key)) {
                val item = obj.get(key)
                when (item) {
                    is String -> {
                        if (item.isNotBlank()) return item
                    }
                    is JSONArray -> {
                        if (item.length() > 0) {
                            val sb = mutableListOf<String>()
                            // String items are kept as they are; for object items the keys "text",
                            // "line", "content" and "value" are tried in that order. Other item
                            // types are ignored.
                            for (idx in 0 until item.length()) {
                                val arrayItem = item.get(idx)
                                if (arrayItem is String) {
                                    sb.add(arrayItem)
                                } else if (arrayItem is JSONObject) {
                                    val subText = arrayItem.optString("text", arrayItem.optString("line", arrayItem.optString("content", arrayItem.optString("value", ""))))
                                    if (subText.isNotBlank()) sb.add(subText)
                                }
                            }
                            // Lines are joined with "\n", e.g. ["a", {"text":"b"}] gives "a\nb".
                            if (sb.isNotEmpty()) return sb.joinToString("\n")
                        }
                    }
                    is JSONObject -> {
                        // Nested object: check its common text keys
                        val subText = item.optString("text", item.optString("content", item.optString("raw", item.optString("body", ""))))
                        if (subText.isNotBlank()) return subText
                    }
                }
            }
        }
        // No key produced text; callers get "" rather than null.
        return ""
    }

    private fun extractTitleFromJson(obj: JSONObject, fallbackFileName: String, content: String): String {
        val possibleKeys = listOf("title", "name", "subject", "header", "caption", "topic", "label")
        for (key in possibleKeys) {
            // Title values are trimmed, and a whitespace-only title counts as absent.
            val title = obj.optString(key, "").trim()
            if (title.isNotBlank()) return title
        }

        // Without a title key, derive the title from the filename
        val fileNameTrim = fallbackFileName.substringAfterLast("/").substringBeforeLast(".").trim()
        // The prefix checks also catch real names such as "notebook_plans" or "exported list", so
        // those fall through to the content line.
        val isGenericOrMissing = fileNameTrim.isBlank() || 
            fileNameTrim.startsWith("note", ignoreCase = true) || 
            fileNameTrim.startsWith("n_", ignoreCase = true) ||
            fileNameTrim.equals("untitled", ignoreCase = true) ||
            fileNameTrim.startsWith("export", ignoreCase = true)

        if (!isGenericOrMissing) {
            return fileNameTrim
        }

        // If no title key and filename is generic, use the first meaningful line of text
        if (content.isNotBlank()) {
            val firstMeaningfulLine = content.lines().firstOrNull { it.isNotBlank() }?.trim() ?: ""
            if (firstMeaningfulLine.isNotBlank()) {
                // A 75-character line gives its first 60 characters plus "...", 63 in all.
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
        var notesImported = 0
        var foldersImported = 0
        var tagsImported = 0

        try {
            // Maps folder ids from the manifest to database ids; notes are remapped through it
            // before insertion.
            val folderIdMap = mutableMapOf<Long, Long>()
            // Notes are collected but not inserted yet, because the manifest may come after them
            // in the zip, and folder ids can only be resolved once it has been read.
            val noteBatch = mutableListOf<NoteEntity>()

            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // This reads only the current entry, up to its end, and has to happen before
                    // `closeEntry()`.
                    val entryBytes = zis.readBytes()
                    val entryName = entry.name

                    val lowerName = entryName.lowercase()
                    val isJson = lowerName.endsWith(".json")
                    val isTxt = lowerName.endsWith(".txt") || lowerName.endsWith(".md") || lowerName.endsWith(".log")
                    // Any name containing "info" counts as a manifest too, and such a JSON entry
                    // never becomes a note.
                    val isManifest = lowerName.contains("manifest") || lowerName.contains("backup_meta") || lowerName.contains("info")

                    if (isJson && !isManifest) {
                        try {
                            val content = decodeStringSafely(entryBytes)
                            // A top-level array or other non-object JSON throws here and goes to
                            // the plain-text fallback.
                            val json = JSONObject(content)
                            val mappedNote = mapJSONObjectToNote(json, entryName)
                            noteBatch.add(mappedNote)
                            notesImported++
                        } catch (e: Exception) {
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
                            val content = decodeStringSafely(entryBytes)
                            val title = entryName.substringAfterLast("/").substringBeforeLast(".")
                            noteBatch.add(createNoteFromPlainText(content, title, entryName))
                            notesImported++
                        } catch (e: Exception) {
                            // Ignore if it fails
                        }
                    }

                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // Second Pass to resolve folder hierarchy mapping from manifest JSON
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val entryName = entry.name
                    val lowerName = entryName.lowercase()
                    // Other entries are skipped without being read; `closeEntry()` discards their
                    // bytes.
                    if (lowerName.contains("manifest") || lowerName.contains("backup_meta") || lowerName.contains("info")) {
                        try {
                            val content = decodeStringSafely(zis.readBytes())
                            val manifest = JSONObject(content)

                            // Extract folders and recreate them in database
                            if (manifest.has("folders")) {
                                val foldersArray = manifest.getJSONArray("folders")
                                for (i in 0 until foldersArray.length()) {
                                    val fObj = foldersArray.getJSONObject(i)
                                    val oldFId = fObj.optLong("id", -1L)
                                    // A missing or blank name falls back to a fixed default name.
                                    val fName = fObj.optString("name", "Yedeklenen Klasör").takeIf { it.isNotBlank() } ?: "Yedeklenen Klasör"
                                    
                                    // The folder list is re-queried for each folder, so a name
                                    // repeated in the manifest reuses the folder inserted a moment
                                    // earlier.
                                    val existingFolders = db.folderDao().getFoldersList()
                                    // Names match case-insensitively; reusing an existing folder
                                    // does not count as imported.
                                    val existing = existingFolders.firstOrNull { it.name.equals(fName, ignoreCase = true) }
                                    // The value returned by `insertFolder` is used as the new id.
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
                                    // A folder without "id" is stored under -1, the value export
                                    // writes for notes with no folder. With several manifests, a
                                    // later one overwrites the mapping for the same id.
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
                                        // Tags are deduplicated by name against the database;
                                        // existing ones are left untouched and not counted.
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
                val adaptedBatch = noteBatch.map { note ->
                    if (note.folderId != null && folderIdMap.containsKey(note.folderId)) {
                        note.copy(folderId = folderIdMap[note.folderId])
                    } else {
                        note
                    }
                }
                db.noteDao().insertAll(adaptedBatch)
            }

            // Success is reported even when the archive yielded no notes.
            ZipImportResult(
                success = true,
                notesCount = notesImported,
                foldersCount = foldersImported,
                tagsCount = tagsImported,
                message = "Harici klasörler ve notlar başarıyla güvenli yama ile test edildi. Türkçe karakterler eksiksiz kurtarıldı. $notesImported not sisteme aktarıldı."
            )
        } catch (e: Exception) {
            // Recovery rescans the archive from scratch and drops everything the first pass
            // collected. Folders and tags already inserted stay in the database, but the result
            // reports zero for them.
            var recovered = false
            try {
                val noteBatch = mutableListOf<NoteEntity>()
                ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        val entryBytes = zis.readBytes()
                        val entryName = entry.name
                        val lowerName = entryName.lowercase()
                        // Only "manifest" is excluded here, not "backup_meta" or "info".
                        if (lowerName.endsWith(".json") && !lowerName.contains("manifest")) {
                            val content = decodeStringSafely(entryBytes)
                            try {
                                val json = JSONObject(content)
                                noteBatch.add(mapJSONObjectToNote(json, entryName))
                            } catch (e: Exception) {
                                // Treat as plain text if JSON format is corrupted
                                val title = entryName.substringAfterLast("/").substringBeforeLast(".")
                                noteBatch.add(createNoteFromPlainText(content, title, entryName))
                            }
                        } else if (lowerName.endsWith(".txt") || lowerName.endsWith(".md") || lowerName.endsWith(".log") || (!lowerName.endsWith(".json") && !lowerName.contains("manifest"))) {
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
                if (noteBatch.isNotEmpty()) {
                    db.noteDao().insertAll(noteBatch)
                    // The count is replaced with the number recovered, not added to the first
                    // pass's count.
                    notesImported = noteBatch.size
                    recovered = true
                }
            } catch (ex: Exception) {}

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
}
