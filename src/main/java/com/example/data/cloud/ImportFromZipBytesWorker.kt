package com.example.data.cloud

import com.example.data.local.AppDatabase
import com.example.data.local.FolderDao
import com.example.data.model.ChecklistItem
import com.example.data.model.FolderEntity
import java.util.Locale

// Folder resolution from zip entry paths and checklist line formatting used during zip import.
class ImportFromZipBytesWorker(
    private val db: AppDatabase,
    private val zipBytes: ByteArray
) {
    private suspend fun resolveFolderFromPath(
        existingFolders: MutableMap<String, FolderEntity>,
        folderDao: FolderDao,
        importedFolders: MutableList<FolderEntity>,
        path: String
    ): Long? {
        // Entries at the archive root get no folder.
        if (!path.contains("/")) return null
        // The folder name is the path segment directly before the file name
        val folderCandidate = path.substringBeforeLast("/").substringAfterLast("/").trim()
        // Blank, hidden, "notes" and "data" segments also get no folder.
        if (folderCandidate.isBlank() ||
            folderCandidate.equals("notes", ignoreCase = true) ||
            folderCandidate.equals("data", ignoreCase = true) ||
            folderCandidate.startsWith(".")
        ) return null

        // Root-locale lowercasing makes folder names that differ only in case share one folder,
        // independent of the device locale.
        val key = folderCandidate.lowercase(Locale.ROOT)
        val existing: FolderEntity? = existingFolders[key]
        if (existing != null) return existing.id

        val newFolder = FolderEntity(name = folderCandidate)
        val newId = folderDao.insertFolder(newFolder)
        val folder = newFolder.copy(id = newId)
        // Caching the new folder makes later entries in the same folder reuse it instead of
        // inserting a duplicate.
        existingFolders[key] = folder
        importedFolders.add(folder)
        return newId
    }

    private fun checklistLine(item: ChecklistItem): CharSequence {
        val prefix = if (item.isChecked) "[x] " else "[ ] "
        return prefix + item.text
    }
}
