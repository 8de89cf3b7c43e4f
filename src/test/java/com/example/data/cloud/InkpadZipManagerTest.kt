/*
 * Exercises ZIP export and import against in-memory Room databases under Robolectric. One test
 * exports a filled database and imports it into a fresh one, checking that folder links follow the
 * new ids. The others use zipOf to build archives by hand, feeding importFromZipBytes loose JSON,
 * plain text, a windows-1254 text file and a truncated archive. Every database from newDb is
 * closed after each test.
 */
package com.example.data.cloud

import androidx.room.Room
import com.example.data.local.AppDatabase
import com.example.data.model.ChecklistItem
import com.example.data.model.ChecklistJsonConverter
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.data.model.TagEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InkpadZipManagerTest {
    /**
     * Collects each database newDb hands out, so close() can shut them all after the test.
     */
    private val databases = mutableListOf<AppDatabase>()

    /**
     * allowMainThreadQueries lets DAO calls made straight from the test thread pass Room's
     * main-thread check.
     */
    private fun newDb(): AppDatabase =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build().also { databases += it }

    @After
    fun close() = databases.forEach { it.close() }

    /**
     * Writes one entry per pair, in the given order. The bytes are read only after use has closed
     * the ZipOutputStream, which writes the central directory.
     */
    private fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        return out.toByteArray()
    }

    @Test
    fun exportThenImportGivesBackNotesFoldersTagsAndFlags() = runBlocking {
        val source = newDb()
        // The generated id is kept so Plan can point at it, and the import must carry that link
        // over to whatever id the target gives the folder.
        val workId = source.folderDao().insertFolder(FolderEntity(name = "Work"))
        source.tagDao().insertTag(TagEntity(name = "urgent", colorHex = "#E91E63"))
        val items = listOf(ChecklistItem(text = "milk", isChecked = true), ChecklistItem(text = "eggs"))
        // The three notes cover a note with folder, tag, pin and timestamp, a checklist with one
        // ticked item, and a trashed note.
        source.noteDao().insertAll(listOf(
            NoteEntity(title = "Plan", content = "Write the report", folderId = workId, tag = "urgent", isPinned = true, updatedAt = 1_700_000_000_000),
            NoteEntity(title = "Shopping", isChecklist = true, checklistJson = ChecklistJsonConverter.toJson(items)),
            NoteEntity(title = "Old", content = "gone", isTrash = true)
        ))
        val zip = InkpadZipManager.createExportZip(
            source.noteDao().getAllNotesDirect(), source.folderDao().getAllFoldersDirect(), source.tagDao().getAllTagsDirect()
        )

        val target = newDb()
        // target starts empty, so every row found afterwards came from the archive.
        val result = InkpadZipManager.importFromZipBytes(target, zip)

        assertTrue(result.success)
        // The order is notes, folders, tags. The trashed note is counted, so all three notes came
        // through.
        assertEquals(listOf(3, 1, 1), listOf(result.notesCount, result.foldersCount, result.tagsCount))
        val folder = target.folderDao().getAllFoldersDirect().single()
        assertEquals("Work", folder.name)
        assertEquals("#E91E63", target.tagDao().getAllTagsDirect().single().colorHex)
        val notes = target.noteDao().getAllNotesDirect().associateBy { it.title }
        with(notes.getValue("Plan")) {
            assertEquals("Write the report", content)
            // Compared with the folder's id in the target rather than workId, because the import
            // may assign new ids.
            assertEquals(folder.id, folderId)
            assertEquals("urgent", tag)
            assertTrue(isPinned)
            assertFalse(isTrash)
            assertEquals(1_700_000_000_000, updatedAt)
        }
        with(notes.getValue("Shopping")) {
            assertTrue(isChecklist)
            assertEquals(items, ChecklistJsonConverter.parseJson(checklistJson))
            // A note with no folder must stay unfiled and not be attached to the imported folder.
            assertEquals(null, folderId)
        }
        assertTrue(notes.getValue("Old").isTrash)
    }

    @Test
    fun looseJsonAndPlainTextEntriesBecomeNotes() = runBlocking {
        val db = newDb()
        // Uses keys other than the exported ones. tasks mixes an object carrying done with a bare
        // string, and created is given in seconds.
        val json = """{"name": "Trip", "tasks": [{"task": "tickets", "done": true}, "passport"],
            "labels": ["travel"], "created": 1700000000}"""
        // The Holidays/ prefix should yield a folder, ideas.md a note named from its file, and the
        // __MACOSX entry nothing.
        val zip = zipOf(
            "Holidays/trip.json" to json.toByteArray(),
            "ideas.md" to "A garden shed\nwith a green roof".toByteArray(),
            "bare.json" to """{"title": "Bare", "text": "x", "folder": null, "tag": null}""".toByteArray(),
            "__MACOSX/._ideas.md" to "junk".toByteArray()
        )

        val result = InkpadZipManager.importFromZipBytes(db, zip)

        // Three notes: the __MACOSX entry is ignored.
        assertEquals(3, result.notesCount)
        val notes = db.noteDao().getAllNotesDirect().associateBy { it.title }
        val trip = notes.getValue("Trip")
        assertEquals(listOf("tickets" to true, "passport" to false),
            ChecklistJsonConverter.parseJson(trip.checklistJson).map { it.text to it.isChecked })
        // Besides the checklist JSON, content gets a text form with an [x] or [ ] marker per item.
        assertEquals("[x] tickets\n[ ] passport", trip.content)
        assertEquals("travel", trip.tag)
        // 1700000000 seconds is stored as 1_700_000_000_000 milliseconds.
        assertEquals(1_700_000_000_000, trip.createdAt)
        assertEquals(listOf("Holidays"), db.folderDao().getAllFoldersDirect().map { it.name })
        // JSON nulls for folder and tag give no folder and an empty tag, and create neither a
        // folder nor a tag, as the name lists checked around this line show.
        assertEquals(null to "", notes.getValue("Bare").let { it.folderId to it.tag })
        assertEquals(listOf("travel"), db.tagDao().getAllTagsDirect().map { it.name })
        // The title is the file name without its extension, the text is kept unchanged, and an
        // entry at the archive root gets no folder.
        assertEquals("A garden shed\nwith a green roof", notes.getValue("ideas").content)
        assertEquals(null, notes.getValue("ideas").folderId)
    }

    @Test
    fun windows1254TextIsDecoded() = runBlocking {
        val db = newDb()
        val text = "Çalışma günü: şeker, ağaç"
        // The bytes are windows-1254, not UTF-8, and the stored content must equal the original
        // string.
        InkpadZipManager.importFromZipBytes(db, zipOf("liste.txt" to text.toByteArray(charset("windows-1254"))))
        assertEquals(text, db.noteDao().getAllNotesDirect().single().content)
    }

    @Test
    fun brokenArchiveGivesTheFailureMessage() = runBlocking {
        val db = newDb()
        // Random bytes from a fixed seed barely compress, so keeping only the first third cuts off
        // the entry data and the central directory.
        val zip = zipOf("a.txt" to ByteArray(4096).also { java.util.Random(1).nextBytes(it) })
        val result = InkpadZipManager.importFromZipBytes(db, zip.copyOf(zip.size / 3))
        assertFalse(result.success)
        // The message doubles as the assertion text, so a failure shows what came back; only its
        // prefix is checked.
        assertTrue(result.message, result.message.startsWith("ZIP dosyası açılamadı"))
        // A failed import leaves the database empty.
        assertEquals(0, db.noteDao().getAllNotesDirect().size)
    }
}
