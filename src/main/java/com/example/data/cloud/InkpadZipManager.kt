package com.example.data.cloud

import com.example.data.local.AppDatabase
import com.example.data.model.ChecklistItem
import com.example.data.model.ChecklistJsonConverter
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.data.model.TagEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.zip.ZipInputStream

object InkpadZipManager {

    /**
     * Imports notes, folders, and tags from a ZIP archive stored as a byte array.
     */
    suspend fun importFromZipBytes(db: AppDatabase, zipBytes: ByteArray): ZipImportResult = withContext(Dispatchers.IO) {
        try {
            val noteDao = db.noteDao()
            val folderDao = db.folderDao()
            val tagDao = db.tagDao()

            val existingFolders = folderDao.getAllFoldersDirect().associateBy { it.name.lowercase() }.toMutableMap()
            val existingTags = tagDao.getAllTagsDirect().associateBy { it.name.lowercase() }.toMutableMap()

            val importedNotes = mutableListOf<NoteEntity>()
            val importedFolders = mutableListOf<FolderEntity>()
            val importedTags = mutableListOf<TagEntity>()

            // Map for folder ID replacement
            val manifestFolderIdMap = mutableMapOf<Long, Long>()

            val zipInputStream = ZipInputStream(ByteArrayInputStream(zipBytes))
            var entry = zipInputStream.nextEntry
            val noteJsonEntries = mutableListOf<Pair<String, ByteArray>>()
            val plainTextEntries = mutableListOf<Pair<String, ByteArray>>()

            while (entry != null) {
                val entryName = entry.name
                val isDirectory = entry.isDirectory
                val isIgnored = entryName.startsWith("__MACOSX") || entryName.contains("/.DS_Store") || entryName.startsWith(".DS_Store") || entryName.endsWith(".tmp")
                if (!isDirectory && !isIgnored) {
                    val content = zipInputStream.readBytes()
                    if (entryName.endsWith("manifest.json", ignoreCase = true) || entryName.endsWith("inkpad_manifest.json", ignoreCase = true)) {
                        // 1. Manifest'i okuyup önce klasör ve etiketleri ekliyoruz
                        try {
                            val jsonStr = decodeStringSafely(content)
                            val manifestJson = JSONObject(jsonStr)

                            // Klasörleri içeri al
                            val foldersJson = manifestJson.optJSONArray("folders")
                            if (foldersJson != null) {
                                for (i in 0 until foldersJson.length()) {
                                    val fObj = foldersJson.getJSONObject(i)
                                    val oldId = fObj.optLong("id", -1L)
                                    val fName = fObj.optString("name", "").trim()
                                    if (fName.isBlank()) continue

                                    val nameLower = fName.lowercase()
                                    val folderEntity = existingFolders[nameLower]
                                    if (folderEntity == null) {
                                        val newFolder = FolderEntity(name = fName)
                                        val newId = folderDao.insertFolder(newFolder)
                                        val created = newFolder.copy(id = newId)
                                        existingFolders[nameLower] = created
                                        importedFolders.add(created)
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
                                    val tObj = tagsJson.getJSONObject(i)
                                    val tName = tObj.optString("name", "").trim()
                                    val tColor = tObj.optString("color", "#3F51B5")
                                    if (tName.isBlank()) continue

                                    val nameLower = tName.lowercase()
                                    if (!existingTags.containsKey(nameLower)) {
                                        val newTag = TagEntity(name = tName, color = tColor)
                                        val newId = tagDao.insertTag(newTag)
                                        val created = newTag.copy(id = newId)
                                        existingTags[nameLower] = created
                                        importedTags.add(created)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (entryName.endsWith(".json", ignoreCase = true)) {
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
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
            zipInputStream.close()

            // 2. Düz Metin ZIP Dosyalarını içeri al
            plainTextEntries.forEach { entryPair ->
                val entryName = entryPair.first
                try {
                    val fullContent = decodeStringSafely(entryPair.second).trim()
                    if (fullContent.isBlank() && entryName.endsWith(".txt")) {
                        return@forEach
                    }

                    val fileName = entryName.substringAfterLast("/").substringBeforeLast(".").trim()

                    // İsim var olmasa bile içeriğin ilk satırını başlık yap
                    val title = if (fileName.isNotBlank() && !fileName.startsWith("note", ignoreCase = true) && !fileName.startsWith("untitled", ignoreCase = true)) {
                        fileName
                    } else {
                        val firstLine = fullContent.lines().firstOrNull { it.isNotBlank() }?.trim() ?: fileName
                        if (firstLine.length > 60) firstLine.take(60) + "..." else firstLine
                    }

                    val targetFolderId = resolveFolderFromPath(existingFolders, folderDao, importedFolders, entryName)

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
                    e.printStackTrace()
                }
            }

            // 3. Uzantılı JSON dosyalarını tarıyoruz
            noteJsonEntries.forEach { entryPair ->
                val entryName = entryPair.first
                try {
                    val jsonStr = decodeStringSafely(entryPair.second)
                    val obj = JSONObject(jsonStr)

                    var content = extractTextFromJson(obj).trim()

                    // Esnek kontrol listesi itemlerini topla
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

                                val textTitle = itemElem.optString("text", itemElem.optString("title", itemElem.optString("name", textContent)))

                                // Tamamlanmış durumu (checked / isChecked / completed / isCompleted / done)
                                val isChecked = itemElem.optBoolean("checked",
                                                itemElem.optBoolean("isChecked",
                                                itemElem.optBoolean("completed",
                                                itemElem.optBoolean("isCompleted",
                                                itemElem.optBoolean("done",
                                                itemElem.optBoolean("isDone", false))))))

                                if (textTitle.isNotBlank()) {
                                    val itemId = itemElem.optString("id", UUID.randomUUID().toString())
                                    checklistItems.add(ChecklistItem(id = itemId, text = textTitle, isChecked = isChecked))
                                }
                            } else if (itemElem is String) {
                                if (itemElem.isNotBlank()) {
                                    checklistItems.add(ChecklistItem(id = UUID.randomUUID().toString(), text = itemElem, isChecked = false))
                                }
                            }
                        }
                    }

                    if (content.isBlank() && checklistItems.isNotEmpty()) {
                        // İçerik boşsa maddeleri birleştir
                        content = checklistItems.joinToString("\n") { checklistItemToText(it) }
                    }

                    val title = extractTitleFromJson(obj, entryName, content)

                    val isChecklist = obj.optBoolean("is_checklist", false) || obj.optBoolean("isChecklist", false) ||
                        obj.optString("type").equals("checklist", ignoreCase = true) || checklistItems.isNotEmpty()

                    // Klasör Bilgisi
                    var targetFolderId: Long? = null
                    val folderIdFromJson = obj.optLong("folder_id", obj.optLong("folderId", -1L))
                    if (folderIdFromJson != -1L && manifestFolderIdMap.containsKey(folderIdFromJson)) {
                        targetFolderId = manifestFolderIdMap[folderIdFromJson]
                    } else {
                        val folderNameStr = obj.optString("folder", obj.optString("folder_name", obj.optString("category", obj.optString("notebook", "")))).trim()
                        if (folderNameStr.isNotBlank()) {
                            val nameLower = folderNameStr.lowercase()
                            val existing = existingFolders[nameLower]
                            if (existing != null) {
                                targetFolderId = existing.id
                            } else {
                                val newFolder = FolderEntity(name = folderNameStr)
                                val newId = folderDao.insertFolder(newFolder)
                                val created = newFolder.copy(id = newId)
                                existingFolders[nameLower] = created
                                importedFolders.add(created)
                                targetFolderId = newId
                            }
                        } else {
                            targetFolderId = resolveFolderFromPath(existingFolders, folderDao, importedFolders, entryName)
                        }
                    }

                    // Etiket bilgisi: "tag" yoksa "tags" veya "labels" dizisinin ilk elemanı
                    var noteTag = obj.optString("tag", "")
                    if (noteTag.isBlank()) {
                        val tagsArr = obj.optJSONArray("tags") ?: obj.optJSONArray("labels")
                        if (tagsArr != null && tagsArr.length() > 0) {
                            noteTag = tagsArr.optString(0, "")
                        }
                    }
                    if (noteTag.isNotBlank() && !existingTags.containsKey(noteTag.lowercase())) {
                        val newTag = TagEntity(name = noteTag, color = "#3F51B5")
                        val newId = tagDao.insertTag(newTag)
                        val created = newTag.copy(id = newId)
                        existingTags[noteTag.lowercase()] = created
                        importedTags.add(created)
                    }

                    var createdAt = obj.optLong("created_at",
                        obj.optLong("createdAt",
                        obj.optLong("created",
                        obj.optLong("creation_date",
                        obj.optLong("timestamp", System.currentTimeMillis())))))
                    // Saniye cinsinden zaman damgalarını milisaniyeye çevir
                    if (createdAt in 1L until 10000000000L) {
                        createdAt *= 1000L
                    }
                    var updatedAt = obj.optLong("updated_at",
                        obj.optLong("updatedAt",
                        obj.optLong("modified",
                        obj.optLong("last_modified",
                        obj.optLong("modified_at", System.currentTimeMillis())))))
                    if (updatedAt in 1L until 10000000000L) {
                        updatedAt *= 1000L
                    }
                    val isPinned = obj.optBoolean("is_pinned", obj.optBoolean("pinned", false))
                    val isDeleted = obj.optBoolean("is_deleted",
                        obj.optBoolean("deleted",
                        obj.optBoolean("is_trash", obj.optBoolean("trashed", false))))

                    importedNotes.add(
                        NoteEntity(
                            title = title,
                            content = content,
                            isChecklist = isChecklist,
                            checklistItems = ChecklistJsonConverter.toJson(checklistItems),
                            folderId = targetFolderId,
                            tag = noteTag,
                            isPinned = isPinned,
                            isDeleted = isDeleted,
                            createdAt = if (createdAt > 0) createdAt else System.currentTimeMillis(),
                            updatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis()
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (importedNotes.isNotEmpty()) {
                noteDao.insertAll(importedNotes)
            }

            ZipImportResult(
                success = true,
                importedNotes = importedNotes.size,
                importedFolders = importedFolders.size,
                importedTags = importedTags.size,
                message = "Başarıyla ${importedNotes.size} not, ${importedFolders.size} klasör ve ${importedTags.size} etiket eksiksiz içe aktarıldı."
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ZipImportResult(
                success = false,
                message = "ZIP dosyası açılamadı veya geçersiz format: ${e.localizedMessage}"
            )
        }
    }
}
