/*
 * Drives the real MainActivity under Robolectric and checks the settings jobs end to end: theme,
 * switches and font, language, cloud account, export, import and auto sync. Each test taps through
 * the Compose UI using the helpers below. It then checks both the view model and what reached
 * disk: Downloads, the cache dir, or the backup folder under the app's files dir. Notes are seeded
 * through the view model rather than typed. Persistence checks call restartActivity, which
 * destroys the activity and its view model, so any value read after it must have come from
 * storage.
 */
package com.example.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.data.cloud.CloudBackupServer
import com.example.data.model.ChecklistItem
import com.example.localization.LocalizationManager
import com.example.testing.AndroidComposeTestRule
import com.example.testing.createAndroidComposeRule
import com.example.ui.theme.InkpadFont
import com.example.ui.theme.InkpadThemeId
import com.example.ui.theme.InkpadThemes
import com.example.viewmodel.InkpadViewModel
import com.example.viewmodel.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class SettingsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * s is the Turkish string table, and the app starts in Turkish, so labels are looked up
     * through it rather than written literally.
     */
    private val s = LocalizationManager.getTurkish()
    /**
     * This is a getter, not a stored value. After restartActivity the activity is new, and
     * ViewModelProvider returns that activity's view model, so each read sees the current one.
     */
    private val vm get() = ViewModelProvider(compose.activity)[InkpadViewModel::class.java]
    /**
     * This is built fresh on each read over the current activity's files dir, so download sees
     * whatever the app last uploaded for an address, or null if nothing was uploaded.
     */
    private val server get() = CloudBackupServer(compose.activity.filesDir)
    private val cache get() = compose.activity.cacheDir

    // The drawer is always composed off screen (negative x): this picks the node on screen.
    private fun shown(text: String) = compose.onNode("shown '$text'") {
        // The match is exact and case-sensitive. NodeInteraction still fails if two on-screen
        // nodes carry the text.
        AndroidComposeTestRule.hasText(it, text, false, false) && it.boundsInRoot.left >= 0f
    }
    /**
     * onNodeWithText fails on zero or on several matches, so texts that the off-screen drawer also
     * shows must go through shown instead.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun tapDesc(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * This never fails. It reports whether any node matches, so duplicates and absence are both
     * fine here.
     */
    private fun has(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).isNotEmpty()
    /**
     * Polls in real time for up to 10 s, which leaves room for work that finishes on background
     * threads, such as database writes and ZIP building.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { has(text, substring) }
    /**
     * The overflow menu's items can share labels with the drawer, hence shown rather than tap.
     */
    private fun fromMenu(text: String) {
        tapDesc("More")
        shown(text).performClick()
    }
    /**
     * Order matters: saveActiveNote saves the note that createNewNote just made active. The wait
     * ensures later steps and assertions see the note in the Room-backed list.
     */
    private fun addNote(title: String, content: String, items: List<ChecklistItem>? = null) {
        vm.createNewNote(items != null)
        vm.saveActiveNote(title, content, items)
        vm.navigateTo(Screen.Main)
        compose.waitUntil { vm.allActiveNotes.value.any { it.title == title } }
    }
    /**
     * Takes the picker intent the app just started for a result and answers it with RESULT_OK and
     * a file: URI. It returns the intent's action so the test can check which picker was
     * requested. It must be called after the tap that launches the picker.
     */
    private fun answerPicker(file: File): String = shadowOf(compose.activity).nextStartedActivityForResult.intent.also {
        shadowOf(compose.activity).receiveResult(it, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }.action!!
    /**
     * Reads each entry whole as UTF-8 text into a map keyed by entry name. If a name repeats, the
     * later entry wins.
     */
    private fun entries(zip: ByteArray): Map<String, String> = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
    }
    private fun zipFile(name: String, vararg files: Pair<String, ByteArray>) = File(cache, name).apply {
        ZipOutputStream(outputStream()).use { z -> files.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }
    /**
     * Uses the unmerged tree so the text's own node is found, not a merged parent.
     * GetTextLayoutResult appends the node's layout, and single() fails unless exactly one was
     * added. Its layoutInput.style is the resolved style the text is drawn with.
     */
    private fun layoutOf(text: String): TextLayoutResult {
        val node = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
        return mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
    }

    @Test
    fun themeScreenListsEveryPaletteAndTheChoiceRecoloursAndIsKeptAfterARestart() {
        fromMenu(s.navThemes)
        InkpadThemes.allThemes.forEach { shown(it.name).assertIsDisplayed() }
        // Exactly one node may carry the "Selected" description. Its single Text entry is the
        // palette name, so the marker and the name must be merged into one semantics node.
        val selected = { compose.onAllNodes { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Selected") }
            .single().config[SemanticsProperties.Text].single().text }
        // Classic is the palette chosen when nothing has been stored yet.
        assertEquals("Classic", selected())
        shown("Nightmode").performClick()
        compose.waitUntil { vm.currentTheme.value.id == InkpadThemeId.NIGHTMODE }
        assertEquals("Nightmode", selected())

        // The theme read back after this comes from storage, since the old view model is gone.
        compose.restartActivity()
        assertEquals(InkpadThemes.getTheme(InkpadThemeId.NIGHTMODE), vm.currentTheme.value)
        fromMenu(s.navSettings)
        shown("Nightmode").assertIsDisplayed() // the theme row names the palette in use
    }

    @Test
    fun settingsSwitchesAndFontAreKeptAfterARestartAndTakeEffect() {
        addNote("Shopping", "milk and bread")
        addNote("Trip", "", listOf(ChecklistItem(text = "passport", isChecked = true)))
        // The list shows the time as HH:mm in the default locale; a note updated at 14:05 shows
        // "14:05". Before the changes, both the preview and that time must be visible.
        val date = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(vm.allActiveNotes.value.first().updatedAt))
        assertTrue(has("milk and bread") && has(date))
        fromMenu(s.navSettings)
        listOf(s.settingsLinedPaper, s.settingsStrikethrough, s.settingsShowDate, s.settingsShowContent,
            s.settingsAutoSync, s.settingsPinLock).forEach(::tap)
        // Font and size are picked, then confirmed with the Uygula button, before the restart
        // reads both back.
        tap(InkpadFont.INCONSOLATA.displayName)
        tap("20")
        tap("Uygula")

        compose.restartActivity()
        with(vm) {
            assertEquals(listOf(true, true, false, false, true, true), listOf(linedPaperEnabled.value, strikethroughEnabled.value,
                showLastModified.value, showContentPreview.value, autoSyncEnabled.value, isPinLockEnabled.value))
            assertEquals(InkpadFont.INCONSOLATA to 20, currentFont.value to fontSize.value)
        }
        compose.waitUntil { has("Shopping") } // the list as the new activity reads it from Room
        // With show date and show content off, neither the preview text nor the time appears after
        // the restart.
        assertTrue(!has("milk and bread") && !has(date))
        shown("Trip").performClick()
        compose.waitUntil { vm.currentScreen.value == Screen.Editor }
        // Inconsolata is expected to resolve to FontFamily.Monospace here, at the chosen 20 sp, on
        // the opened note's title.
        val title = layoutOf("Trip").layoutInput.style
        assertEquals(FontFamily.Monospace to 20.sp, title.fontFamily to title.fontSize)
        // The passport item was saved with isChecked = true, and strikethrough is on, so it is
        // drawn with a line through it.
        assertEquals(TextDecoration.LineThrough, layoutOf("passport").layoutInput.style.textDecoration)
    }

    @Test
    fun languageChipSwitchesEveryScreenToItsTableAtOnce() {
        val fr = LocalizationManager.getFrench()
        fromMenu(s.navSettings)
        tap("FR")
        shown(fr.navSettings).assertIsDisplayed()
        listOf(fr.settingsLinedPaper, fr.settingsLanguage, fr.btnExportData).forEach { shown(it).assertIsDisplayed() }
        assertTrue(!has(s.settingsLinedPaper) && !has(s.navSettings))
        tapDesc("Back")
        shown(fr.msgNoNotes).assertIsDisplayed()
        // assertExists only checks that the node is in the tree, not that it is visible.
        compose.onNodeWithContentDescription(fr.typeNote).assertExists()
        tapDesc("Menu")
        listOf(fr.navTrash, fr.addFolderTitle, fr.navThemes).forEach { shown(it).assertIsDisplayed() }
        shown(fr.navThemes).performClick()
        shown(fr.navThemes).assertIsDisplayed() // the theme screen's title
    }

    @Test
    fun cloudAccountRefusesBadAddressesBacksUpResetsAndRestoresOnLogin() {
        addNote("Shopping", "milk")
        val email = "ada@example.com"
        val field = compose.onNode("e-mail field") { SemanticsProperties.EditableText in it.config }
        tapDesc(s.settingsCloudSync)
        tap(s.btnLinkGoogle) // blank: the reason joins the field's placeholder
        // The error text matches the placeholder, so it appears twice while shown. The second wait
        // checks that it clears within 15 s.
        compose.waitUntil { compose.onAllNodesWithText(s.placeholderGmailEx).size == 2 }
        compose.waitUntil(15_000) { compose.onAllNodesWithText(s.placeholderGmailEx).size == 1 }
        field.performTextInput("ada@")
        tap(s.btnLinkGoogle)
        waitFor(s.placeholderGmailEx)
        assertEquals(false, vm.isLoggedIn.value)
        field.performTextInput("example.com")
        tap(s.btnLinkGoogle)
        shown(email).assertIsDisplayed()

        tap(s.btnSyncNow)
        waitFor(s.msgDriveBackedUpSuccess)
        assertEquals(listOf("Shopping"), entries(server.download(email)!!).filterKeys { it.startsWith("notes/") }
            .values.map { JSONObject(it).getString("title") })
        tap(s.btnLogoutGoogle)
        // Logging out empties the local notes and the signed-in state; the backup on the server
        // stays.
        compose.waitUntil { vm.allActiveNotes.value.isEmpty() && !vm.isLoggedIn.value }
        shown(s.msgNoNotes).assertIsDisplayed()

        // The field may still hold some or all of the address after logout, so only the missing
        // rest is typed. If it holds the whole address, nothing is typed; if it is empty, the
        // whole address is typed.
        field.performTextInput(email.removePrefix(field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text))
        tap(s.btnLinkGoogle)
        waitFor(s.msgDriveRestoredSuccess)
        // Signing in again restores the note from the uploaded backup.
        compose.waitUntil { vm.allActiveNotes.value.map { it.title } == listOf("Shopping") }
        shown("Shopping").assertIsDisplayed()
    }

    @Test
    fun exportWritesAZipToDownloadsAndToAPickedDocument() {
        addNote("Shopping", "milk")
        addNote("Trip", "", listOf(ChecklistItem(text = "passport")))
        // Maps each note's expected entry name, notes/n_<id>.json, to its title. check demands
        // exactly these entries plus inkpad_manifest.json, and each entry's JSON title must match.
        val expected = vm.allActiveNotes.value.associate { "notes/n_${it.id}.json" to it.title }
        fun check(zip: File) = entries(zip.readBytes()).let { e ->
            assertEquals(expected.keys + "inkpad_manifest.json", e.keys)
            expected.forEach { (name, title) -> assertEquals(title, JSONObject(e.getValue(name)).getString("title")) }
        }
        fromMenu(s.navSettings)
        tap(s.btnExportData)
        waitFor("${s.notifSaved}: ", substring = true)
        // single() requires the export to be the only file in Downloads.
        check(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single())

        val picked = File(cache, "picked.zip")
        // This second export path must ask for ACTION_CREATE_DOCUMENT and write into whatever file
        // the picker returns.
        tap(s.descExportData)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerPicker(picked))
        waitFor(s.notifSaved)
        check(picked)
    }

    @Test
    fun importAddsNotesFoldersAndTagsAndABrokenFileGivesTheError() {
        // The manifest defines folder 7 and a coloured tag, and the note refers to both. The check
        // finds the folder by the note's folderId rather than by 7, and expects its name, plus the
        // tag's name and colour.
        val good = zipFile("good.zip",
            "inkpad_manifest.json" to """{"folders":[{"id":7,"name":"Holidays"}],"tags":[{"name":"travel","color":"#F44336"}]}""".toByteArray(),
            "notes/n_1.json" to """{"title":"Trip","content":"tickets","folder_id":7,"tag":"travel"}""".toByteArray())
        fromMenu(s.navSettings)
        tap(s.btnImportData)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(good))
        waitFor("Başarıyla 1 not, 1 klasör ve 1 etiket", substring = true)
        compose.waitUntil { vm.allActiveNotes.value.size == 1 && vm.allFolders.value.size == 1 && vm.allTags.value.size == 1 }
        val trip = vm.allActiveNotes.value.single()
        assertEquals(listOf("Trip", "tickets", "travel", "Holidays", "#F44336"), listOf(trip.title, trip.content, trip.tag,
            vm.allFolders.value.single { it.id == trip.folderId }.name, vm.allTags.value.single().colorHex))

        // A fixed seed makes the 4096 random bytes, and so the ZIP, the same on every run. Cutting
        // the file to a third drops the end of the archive, so it cannot be opened.
        val bytes = zipFile("whole.zip", "a.txt" to ByteArray(4096).also { java.util.Random(1).nextBytes(it) }).readBytes()
        val broken = File(cache, "broken.zip").apply { writeBytes(bytes.copyOf(bytes.size / 3)) }
        tapDesc("Back")
        // Import is reached a second time through the cloud sync screen.
        tapDesc(s.settingsCloudSync)
        tap(s.btnImportData)
        answerPicker(broken)
        waitFor("ZIP dosyası açılamadı", substring = true)
        // The failed import neither adds nor removes notes.
        assertEquals(1, vm.allActiveNotes.value.size)
    }

    @Test
    fun syncIsRefusedLoggedOutAndAutoSyncBacksUpAStoredChangeOnlyWhenSwitchedOn() {
        addNote("Shopping", "milk")
        fromMenu(s.navSettings)
        tap(s.btnSyncNow)
        // The absence of an effect cannot be waited for, so the test gives background work a short
        // real-time pause before asserting that nothing happened.
        Thread.sleep(300); compose.waitForIdle()
        assertEquals(0L to false, vm.lastSyncTime.value to File(compose.activity.filesDir, "cloud_backups").exists())

        val email = "ada@example.com"
        vm.loginWithEmail(email)
        tapDesc("Back")
        fun newNote(title: String) {
            tapDesc(s.typeNote)
            tap(s.typeNote)
            compose.onNodeWithText(s.titlePlaceholder).performTextInput(title)
            tapDesc("Back")
            compose.waitUntil { vm.allActiveNotes.value.any { it.title == title } }
        }
        newNote("Draft") // auto sync is off
        Thread.sleep(300); compose.waitForIdle()
        assertEquals(0L to null, vm.lastSyncTime.value to server.download(email))

        fromMenu(s.navSettings)
        tap(s.settingsAutoSync)
        tapDesc("Back")
        newNote("Plan")
        // The quoted form matches "Plan" as a JSON string value inside one of the uploaded
        // entries.
        compose.waitUntil { server.download(email)?.let { zip -> entries(zip).values.any { "\"Plan\"" in it } } == true }
    }
}
