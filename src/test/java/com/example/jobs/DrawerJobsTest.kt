/*
 * Drives MainActivity under Robolectric on a tall 360dp screen and checks the features reached
 * from the drawer, through both the UI and InkpadViewModel state. Preconditions are set with view
 * model calls such as addNote and addFolder. Their results reach the view model's flows
 * asynchronously, so each call is followed by waitUntil on those flows before the UI is touched.
 * Tests then click through the drawer, dialogs and editor menus and compare what is shown with the
 * flows' contents.
 */
package com.example.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.localization.LocalizationManager
import com.example.testing.AndroidComposeTestRule
import com.example.testing.createAndroidComposeRule
import com.example.viewmodel.InkpadViewModel
import com.example.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 7, 8, 9, 13, 14 and 18 (drawer, folders, tags, trash, AI assistant, premium), driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class DrawerJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * UI lookups by these strings only match while the app shows Turkish.
     */
    private val s = LocalizationManager.getTurkish()
    /**
     * A getter, not a stored value: each use asks the provider for the activity's view model,
     * which is the same instance while the activity lives.
     */
    private val vm get() = ViewModelProvider(compose.activity)[InkpadViewModel::class.java]

    /** Precondition: a stored note (optionally in a folder), with the list shown. */
    private fun addNote(title: String, content: String = "", folderId: Long? = null) {
        // The wait at the end covers both the save and the optional folder move reaching
        // allActiveNotes.
        vm.createNewNote(false)
        vm.saveActiveNote(title, content, null)
        // activeNote holds the note just saved, so the move applies to it. Its folderId is then
        // part of what the wait checks.
        folderId?.let { vm.moveNoteToFolder(vm.activeNote.value!!, it) }
        vm.navigateTo(Screen.Main)
        compose.waitUntil { vm.allActiveNotes.value.any { it.title == title && it.folderId == folderId } }
    }

    private fun addFolder(name: String): Long {
        vm.createFolder(name)
        compose.waitUntil { vm.allFolders.value.any { it.name == name } }
        // The id is read back from the flow, since createFolder's result is not used.
        return vm.allFolders.value.first { it.name == name }.id
    }

    private fun note(title: String) = vm.allActiveNotes.value.firstOrNull { it.title == title }

    /** The on-screen clickable node with this text (the closed drawer's copies lie at negative x). */
    private fun clickable(text: String) = compose.onNode("clickable '$text'") {
        AndroidComposeTestRule.hasText(it, text, false, false) &&
            SemanticsActions.OnClick in it.config && it.boundsInRoot.left >= 0f
    }

    /**
     * Matches on-screen nodes with exactly this text, clickable or not.
     */
    private fun visibleTexts(text: String) =
        compose.onAllNodes { AndroidComposeTestRule.hasText(it, text, false, false) && it.boundsInRoot.left >= 0f }

    private fun openDrawer() = compose.onNodeWithContentDescription("Menu").performClick()

    /**
     * Searches the whole tree, off-screen nodes included. With substring set, a part of a text is
     * enough.
     */
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).isNotEmpty()

    @Test
    fun folderCreatedInDrawerFiltersListUntilCleared() {
        openDrawer()
        clickable(s.addFolderTitle).performClick()
        // Tries Create first with an empty name and then, below, with only spaces. Neither attempt
        // may close the dialog.
        compose.onNodeWithText(s.btnCreate).performClick()
        compose.onNodeWithText(s.folderPlaceholder).performTextInput("  ")
        compose.onNodeWithText(s.btnCreate).performClick()
        assertEquals(1, visibleTexts(s.addFolderTitle).size) // blank name refused: the dialog stays
        // The field is found by its two-space text, and "Work" is appended to it. The stored name
        // must still be exactly "Work", so it is trimmed.
        compose.onNodeWithText("  ").performTextInput("Work")
        compose.onNodeWithText(s.btnCreate).performClick()
        compose.waitUntil { vm.allFolders.value.map { it.name } == listOf("Work") }
        // The dialog closed once a real name was accepted.
        assertTrue(visibleTexts(s.addFolderTitle).isEmpty())
        addNote("Alpha", folderId = vm.allFolders.value.single().id)
        addNote("Beta")

        openDrawer()
        clickable("Work").performClick()
        // Selecting a folder shows a header made of the folders label and the folder name.
        compose.onNodeWithText("${s.navFolders}: Work").assertIsDisplayed()
        // One on-screen "Work" remains because the drawer closed after the choice.
        assertEquals(1, visibleTexts("Work").size) // the filter row
        assertTrue(shown("Alpha") && !shown("Beta"))

        // Clearing removes the header and brings unfiled notes back.
        compose.onNodeWithContentDescription("Clear").performClick()
        assertTrue(visibleTexts("Work").isEmpty() && shown("Alpha") && shown("Beta"))

        openDrawer()
        clickable("Work").performClick()
        assertTrue(!shown("Beta"))
        openDrawer()
        // The all-notes entry is a second way to clear the filter, leaving selectedFolderId null.
        clickable(s.navAll).performClick()
        assertTrue(visibleTexts("Work").isEmpty() && shown("Beta"))
        assertNull(vm.selectedFolderId.value)
    }

    @Test
    fun tagCreatedInDrawerIsSetInEditorAndFiltersList() {
        addNote("Alpha")
        addNote("Beta")
        openDrawer()
        clickable(s.addLabelTitle).performClick()
        compose.onNodeWithText(s.labelPlaceholder).performTextInput("Urgent")
        // Colour swatches are found by their hex content description, and the chosen hex must be
        // stored as given.
        compose.onNodeWithContentDescription("#F44336").performClick()
        compose.onNodeWithText(s.btnCreate).performClick()
        compose.waitUntil { vm.allTags.value.any { it.name == "Urgent" && it.colorHex == "#F44336" } }

        // Opens Alpha, picks a tag from the editor's More menu and goes back, which stores the
        // note.
        fun tagAlpha(choice: String) {
            compose.onNodeWithText("Alpha").performClick()
            compose.waitUntil { vm.currentScreen.value == Screen.Editor }
            compose.onNodeWithContentDescription("More").performClick()
            clickable(s.navLabels).performClick()
            clickable(choice).performClick()
            compose.onNodeWithContentDescription("Back").performClick()
        }
        tagAlpha("Urgent")
        // The list row shows the tag with a leading #.
        compose.waitUntil { note("Alpha")?.tag == "Urgent" && shown("#Urgent") }

        openDrawer()
        clickable("Urgent").performClick()
        compose.onNodeWithText("${s.navLabels}: Urgent").assertIsDisplayed()
        assertTrue(shown("Alpha") && !shown("Beta"))

        // This entry clears the tag. With the Urgent filter still on, the list then shows no
        // notes.
        tagAlpha("— Etiketsiz / Ohne Etikett —")
        compose.waitUntil { note("Alpha")?.tag == "" && shown(s.msgNoNotes) }
    }

    @Test
    fun trashScreenRestoresDeletesForGoodAndEmpties() {
        listOf("Alpha", "Beta", "Gamma", "Delta").forEach { addNote(it) }
        // trashNotes fills asynchronously, hence the wait before opening the drawer.
        listOf("Alpha", "Beta", "Gamma").forEach { vm.moveToTrash(note(it)!!) }
        compose.waitUntil { vm.trashNotes.value.size == 3 }

        openDrawer()
        clickable(s.navTrash).performClick()
        assertTrue(listOf("Alpha", "Beta", "Gamma").all { shown(it) } && !shown("Delta"))
        // Each row's buttons are told apart by a content description joining the action label and
        // the note title.
        compose.onNodeWithContentDescription("${s.btnRestore} Alpha").performClick()
        // The restored note is back among active notes and gone from the trash list.
        compose.waitUntil { note("Alpha") != null && !shown("Alpha") }
        compose.onNodeWithContentDescription("${s.btnHardDelete} Beta").performClick()
        compose.waitUntil { vm.trashNotes.value.map { it.title } == listOf("Gamma") && !shown("Beta") }
        // The note deleted for good is not back among active notes either.
        assertNull(note("Beta"))
        compose.onNodeWithText(s.btnEmptyTrash).performClick()
        compose.waitUntil { vm.trashNotes.value.isEmpty() && shown(s.msgTrashEmpty) }
        // The empty-trash button is hidden once nothing is left.
        compose.onNodeWithText(s.btnEmptyTrash).assertDoesNotExist()

        compose.onNodeWithContentDescription("Back").performClick()
        // Only the restored Alpha joins Delta; Beta and Gamma are gone for good.
        assertEquals(setOf("Alpha", "Delta"), vm.allActiveNotes.value.map { it.title }.toSet())
        assertTrue(shown("Alpha") && shown("Delta"))
    }

    @Test
    fun aiSummaryOfListedNotesIsInsertedAsNewNote() {
        addNote("Alpha", "one")
        addNote("Beta", "two")
        // On the list, the assistant works on the listed notes, and the summary has one bullet per
        // note in the form "title: content".
        compose.onNodeWithContentDescription(s.settingsAiAssistant).performClick()
        compose.onNodeWithText(s.aiActionSummarize).performClick()
        compose.waitUntil { shown("Insert") }
        // Reads the whole summary so it can be compared exactly with the new note's content.
        val summary = compose.onNodeWithText("• Alpha: one", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        assertTrue(summary.contains("• Beta: two"))
        compose.onNodeWithText("Insert").performClick()
        // Insert on the list creates a new note titled "AI Notu" whose content is the summary.
        compose.waitUntil { note("AI Notu")?.content == summary }
        // System back returns to the list, where the new note must then be listed.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil { vm.currentScreen.value == Screen.Main && shown("AI Notu") }
        assertEquals(summary, note("AI Notu")!!.content)
        // The two seeded notes plus the inserted one.
        assertEquals(3, vm.allActiveNotes.value.size)
    }

    @Test
    fun aiResultAppliedInEditorReplacesOpenNoteBody() {
        // Lower-case sentence starts give the grammar fix something visible to change.
        addNote("Alpha", "hello world. it works")
        compose.onNodeWithText("Alpha").performClick()
        compose.waitUntil { vm.currentScreen.value == Screen.Editor }
        compose.onNodeWithContentDescription(s.settingsAiAssistant).performClick()
        compose.onNodeWithText(s.aiActionFixGrammar).performClick()
        compose.waitUntil { shown("Apply") }
        // Apply in the editor replaces the open note's body instead of creating a note, as the
        // single active note checked below shows.
        compose.onNodeWithText("Apply").performClick()
        compose.onNodeWithText("Hello world. It works").assertIsDisplayed()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil { note("Alpha")?.content == "Hello world. It works" }
        assertEquals(1, vm.allActiveNotes.value.size)
    }

    @Test
    fun premiumScreenShowsPlanAndReturnsToNotes() {
        openDrawer()
        clickable(s.settingsPremiumFeatures).performClick()
        // The premium screen shows the current plan, and its button leads back to the empty list.
        compose.onNodeWithText("Mevcut Plan: Plus Pro Edition").assertIsDisplayed()
        compose.onNodeWithText("Anladım, Not Defterine Dön").performClick()
        compose.onNodeWithText(s.msgNoNotes).assertIsDisplayed()
        assertEquals(Screen.Main, vm.currentScreen.value)
    }

    @Test
    fun drawerCountsIgnoreFiltersAndCountTrash() {
        val work = addFolder("Work")
        addNote("Alpha", folderId = work)
        addNote("Beta")
        addNote("Gamma")
        vm.moveToTrash(note("Gamma")!!)
        compose.waitUntil { vm.trashNotes.value.size == 1 }
        // A folder filter is set before the drawer opens, yet the all-notes count must ignore it.
        vm.selectFolder(work)
        openDrawer()
        // Each drawer row merges its label and count into one node, read here as its list of
        // texts.
        fun count(label: String) = clickable(label).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        // Two counts Alpha and Beta whatever the Work filter says. Gamma counts only under trash.
        assertEquals(listOf(s.navAll, "2"), count(s.navAll))
        assertEquals(listOf(s.navTrash, "1"), count(s.navTrash))
    }

    @Test
    fun aiOnListWorksOnDisplayedNotesAndShowsErrorWhenNoneAreShown() {
        addNote("Alpha", "one")
        addNote("Beta", "two")
        compose.onNodeWithContentDescription("Search").performClick()
        // The search narrows the list to Beta, and the summary must cover only the listed notes.
        compose.onNodeWithText(s.search).performTextInput("Beta")
        compose.onNodeWithContentDescription(s.settingsAiAssistant).performClick()
        compose.onNodeWithText(s.aiActionSummarize).performClick()
        compose.waitUntil { shown("• Beta: two", substring = true) }
        assertTrue(!shown("Alpha: one", substring = true))
        compose.onNodeWithText(s.btnCancel).performClick()

        // The search field is found by its SetText action, since its text is now "Beta". Adding x
        // leaves a query that matches nothing.
        compose.onNode("search field") { SemanticsActions.SetText in it.config }.performTextInput("x")
        compose.waitUntil { shown(s.msgNoNotes) }
        compose.onNodeWithContentDescription(s.settingsAiAssistant).performClick()
        compose.onNodeWithText(s.aiActionSummarize).performClick()
        // With no notes listed, the action reports an error and offers no Insert.
        compose.waitUntil { shown("No content to summarize") }
        compose.onNodeWithText("Insert").assertDoesNotExist()
    }
}
