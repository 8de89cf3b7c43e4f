/*
 * Drives MainActivity under Robolectric on a tall 360dp screen and checks the notes list and
 * editor end to end. It covers creating notes and checklists, editing, search, row and editor
 * menus, back navigation and the row display settings. Preconditions go straight through
 * InkpadViewModel: seed, createFolder, createTag and the settings setters. The behaviour under
 * test goes through the UI, and results are checked both on screen and in the view model's note
 * flows. Stored results reach those flows asynchronously, so those checks wait with waitUntil
 * instead of asserting at once.
 */
package com.example.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.data.model.ChecklistItem
import com.example.data.model.ChecklistJsonConverter
import com.example.localization.LocalizationManager
import com.example.testing.AndroidComposeTestRule.Companion.hasText
import com.example.testing.createAndroidComposeRule
import com.example.viewmodel.InkpadViewModel
import com.example.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Jobs 1-6, 19 and 20: the notes list and the editor, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ListAndEditorJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val s = LocalizationManager.getTurkish()
    private val vm get() = ViewModelProvider(compose.activity)[InkpadViewModel::class.java]

    private fun text(t: String) = compose.onNodeWithText(t)
    private fun cd(d: String) = compose.onNodeWithContentDescription(d)
    // The closed drawer is always composed at negative x: this picks the copy on screen.
    private fun shown(t: String) = compose.onNode("shown '$t'") { hasText(it, t, false, false) && it.boundsInRoot.left >= 0f }
    private fun stored(title: String) = vm.allActiveNotes.value.filter { it.title == title }
    /**
     * Uses the default locale and the HH:mm pattern, the form in which a row is expected to show
     * its update time.
     */
    private fun hhmm(time: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))
    /**
     * Counts nodes anywhere in the tree, so it only proves the text was composed, not that it is
     * on screen.
     */
    private fun waitShown(t: String) = compose.waitUntil { compose.onAllNodesWithText(t).isNotEmpty() }
    /**
     * Goes through the activity's back dispatcher, so the app's own back handling runs, then lets
     * the UI settle.
     */
    private fun systemBack() { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
    /**
     * The add button, described by the note-type label, opens a choice between note and list.
     */
    private fun create(checklist: Boolean) { cd(s.typeNote).performClick(); text(if (checklist) s.typeList else s.typeNote).performClick() }
    private fun editorMenu(item: String) { cd("More").performClick(); shown(item).performClick() }
    private fun openRow(title: String) {
        text(title).performClick()
        compose.waitUntil { vm.currentScreen.value == Screen.Editor } // the note is read from Room first
    }
    /**
     * Sorts titles by the top of their on-screen node, giving the visual order of the rows.
     */
    private fun rowsTopDown(vararg titles: String) = titles.sortedBy { text(it).fetchSemanticsNode().boundsInRoot.top }

    /** Precondition only: a stored note, with the list shown. */
    private fun seed(title: String, content: String = "", items: List<ChecklistItem>? = null) {
        // Passing items makes the new note a checklist.
        vm.createNewNote(items != null)
        vm.saveActiveNote(title, content, items)
        vm.navigateTo(Screen.Main)
        compose.waitUntil { stored(title).isNotEmpty() }
        waitShown(title)
    }

    private fun rowActions(title: String) {
        // Each row has its own "Actions" button. The one picked is the button whose centre lies
        // within the bounds of the node holding this title.
        val row = text(title).fetchSemanticsNode().boundsInRoot
        compose.onNode("Actions of $title") {
            it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Actions") && row.contains(it.boundsInRoot.center)
        }.performClick()
    }

    private fun decoration(t: String): TextDecoration? {
        val node = compose.onNode("text '$t'", useUnmergedTree = true) { hasText(it, t, false, false) }.fetchSemanticsNode()
        // GetTextLayoutResult fills the list with the node's current layout, and its input style
        // carries the decoration actually drawn.
        val layouts = mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        return layouts.single().layoutInput.style.textDecoration
    }

    @Test
    fun startOpensOnTheEmptyNotesList() {
        shown(s.navAll).assertIsDisplayed()
        text(s.settingsProPlan + " • Reklamsız").assertIsDisplayed()
        text(s.msgNoNotes).assertIsDisplayed()
        cd(s.settingsAiAssistant).assertIsDisplayed()
        cd(s.typeNote).assertIsDisplayed()
    }

    @Test
    fun newNoteIsTypedStoredOnLeavingAndListedWithPreviewAndDate() {
        create(false)
        text(s.titlePlaceholder).performTextInput("Groceries")
        text(s.bodyPlaceholder).performTextInput("milk and eggs")
        // The note is stored on leaving the editor, so the wait follows the back click.
        cd("Back").performClick()
        compose.waitUntil { stored("Groceries").isNotEmpty() }
        val note = stored("Groceries").single()
        assertEquals("milk and eggs", note.content)
        assertFalse(note.isChecklist)
        waitShown("Groceries")
        text("milk and eggs").assertIsDisplayed()
        // The row shows the note's update time as HH:mm.
        text(hhmm(note.updatedAt)).assertIsDisplayed()
    }

    @Test
    fun newChecklistItemsAreAddedTickedStruckThroughRemovedAndStored() {
        // Strikethrough is switched on before the editor opens, then off later to check that the
        // style follows the setting live.
        vm.setStrikethrough(true)
        create(true)
        text(s.titlePlaceholder).performTextInput("Shopping")
        // Add with an empty field must add nothing, so no blank item appears in the stored list.
        cd("Add").performClick() // blank text adds no item
        for (item in listOf("Milk", "Eggs", "Bread")) {
            text(s.addItemPlaceholder).performTextInput(item)
            cd("Add").performClick()
        }
        // Bread is removed by its own delete button, described as the delete label plus the item
        // text.
        cd("${s.btnDelete} Bread").performClick()
        text("Bread").assertDoesNotExist()
        // Tapping an item's text toggles its tick.
        text("Milk").performClick()
        assertEquals(TextDecoration.LineThrough, decoration("Milk"))
        assertNull(decoration("Eggs"))
        vm.setStrikethrough(false)
        compose.waitForIdle()
        assertNull(decoration("Milk"))
        cd("Back").performClick()
        compose.waitUntil { stored("Shopping").isNotEmpty() }
        val note = stored("Shopping").single()
        assertTrue(note.isChecklist)
        // Bread is not stored, and Milk keeps its tick.
        assertEquals(listOf("Milk" to true, "Eggs" to false),
            ChecklistJsonConverter.parseJson(note.checklistJson).map { it.text to it.isChecked })
    }

    @Test
    fun tappingARowOpensItInTheEditorAndChangesAreStoredOnLeaving() {
        seed("Recipe", "flour")
        openRow("Recipe")
        // The typed text goes into the existing body field, found by its current text.
        text("flour").performTextInput(" sugar")
        systemBack()
        compose.waitUntil { stored("Recipe").single().content.contains("sugar") }
        // Editing the opened note updates it in place, so there is still exactly one note.
        val note = vm.allActiveNotes.value.single()
        assertTrue(note.content.contains("flour"))
        assertEquals(Screen.Main, vm.currentScreen.value)
        waitShown(note.content.trim())
    }

    @Test
    fun headerSearchFiltersByTitleAndContentAndClosingClearsTheQuery() {
        seed("Groceries", "milk")
        seed("Work", "report")
        cd("Search").performClick()
        // The upper-case query finds lower-case body text, so matching ignores case and looks in
        // the content too.
        text(s.search).performTextInput("MILK")
        text("Groceries").assertIsDisplayed()
        text("Work").assertDoesNotExist()
        cd("Close").performClick()
        // Closing the search also empties the query held by the view model, not just the field.
        assertEquals("", vm.searchQuery.value)
        text("Work").assertIsDisplayed()
        cd("Search").performClick()
        text(s.search).performTextInput("work")
        // This time the query matches a title.
        text("Work").assertIsDisplayed()
        text("Groceries").assertDoesNotExist()
    }

    @Test
    fun rowActionsPinDuplicateMoveToFolderAndTrash() {
        vm.createFolder("Home")
        compose.waitUntil { vm.allFolders.value.isNotEmpty() }
        seed("Alpha")
        seed("Beta")
        // Unpinned, the later-seeded Beta sits above Alpha.
        assertEquals(listOf("Beta", "Alpha"), rowsTopDown("Alpha", "Beta"))
        rowActions("Alpha")
        text(s.cMenuPin).performClick()
        // Pinning lifts Alpha above Beta and shows a pinned marker.
        compose.waitUntil { rowsTopDown("Alpha", "Beta") == listOf("Alpha", "Beta") }
        cd("Pinned").assertIsDisplayed()
        rowActions("Alpha")
        text(s.cMenuUnpin).performClick()
        compose.waitUntil { rowsTopDown("Alpha", "Beta") == listOf("Beta", "Alpha") }
        rowActions("Alpha")
        text(s.cMenuCreateCopy).performClick()
        // The copy keeps the title, so two notes named Alpha exist.
        compose.waitUntil { stored("Alpha").size == 2 }
        rowActions("Beta")
        text(s.cMenuMove).performClick()
        // shown picks the on-screen Home entry rather than the drawer's off-screen copy.
        shown("Home").performClick()
        compose.waitUntil { stored("Beta").single().folderId == vm.allFolders.value.single().id }
        rowActions("Beta")
        text(s.cMenuMoveToTrash).performClick()
        compose.waitUntil { stored("Beta").isEmpty() }
        // Trashing moves the note from the active notes into trashNotes.
        assertEquals(listOf("Beta"), vm.trashNotes.value.map { it.title })
        text("Beta").assertDoesNotExist()
    }

    @Test
    fun backClosesAnOpenDrawerElseReturnsToTheListFromEveryScreen() {
        cd("Menu").performClick()
        shown(s.navTrash).assertIsDisplayed()
        systemBack()
        // Back closed the drawer instead of finishing the activity.
        assertTrue(compose.onAllNodes { hasText(it, s.navTrash, false, false) && it.boundsInRoot.left >= 0f }.isEmpty())
        assertFalse(compose.activity.isFinishing)
        // Each pair is a screen and the way to reach it from the list. After each one, back must
        // return to Main with the add button visible.
        val trips = listOf<Pair<Screen, () -> Unit>>(
            Screen.Settings to { cd("More").performClick(); shown(s.navSettings).performClick() },
            Screen.Themes to { cd("More").performClick(); shown(s.navThemes).performClick() },
            Screen.Trash to { cd("Menu").performClick(); shown(s.navTrash).performClick() },
            Screen.PremiumModal to { cd("Menu").performClick(); shown(s.settingsPremiumFeatures).performClick() },
            Screen.Editor to { create(false) },
        )
        for ((screen, open) in trips) {
            open()
            assertEquals(screen, vm.currentScreen.value)
            systemBack()
            assertEquals(Screen.Main, vm.currentScreen.value)
            cd(s.typeNote).assertIsDisplayed()
        }
    }

    @Test
    fun editorMenuSavesTypedTextThenPinsMovesTagsDuplicatesAndTrashes() {
        vm.createFolder("Work")
        vm.createTag("urgent", "#F44336")
        compose.waitUntil { vm.allFolders.value.isNotEmpty() && vm.allTags.value.isNotEmpty() }
        seed("Memo", "text")
        openRow("Memo")
        // This text is typed but not yet saved, so the menu action below must save it first.
        text("text").performTextInput("draft ")
        editorMenu(s.cMenuPin)
        compose.waitUntil { stored("Memo").single().isPinned }
        // Pinning from the menu also stored the typed draft.
        assertTrue(stored("Memo").single().content.contains("draft"))
        cd("More").performClick()
        text(s.cMenuPlainText).assertDoesNotExist() // only for checklists
        // The pin entry now reads Unpin.
        shown(s.cMenuUnpin).assertIsDisplayed()
        shown(s.cMenuMove).performClick()
        shown("Work").performClick()
        compose.waitUntil { stored("Memo").single().folderId == vm.allFolders.value.single().id }
        editorMenu(s.navLabels)
        shown("urgent").performClick()
        compose.waitUntil { stored("Memo").single().tag == "urgent" }
        editorMenu(s.cMenuCreateCopy)
        compose.waitUntil { stored("Memo").size == 2 }
        editorMenu(s.cMenuMoveToTrash)
        compose.waitUntil { vm.trashNotes.value.map { it.title } == listOf("Memo") }
        // Trashing from the editor returns to the list.
        assertEquals(Screen.Main, vm.currentScreen.value)
        val copy = stored("Memo").single()
        // The copy was made after the pin, move and tag actions. It keeps the folder and tag but
        // not the pin.
        assertEquals(listOf(false, vm.allFolders.value.single().id, "urgent"), listOf(copy.isPinned, copy.folderId, copy.tag))
    }

    @Test
    fun editorMenuOnANewNoteActsOnTheOneNoteItSaves() {
        create(false)
        text(s.titlePlaceholder).performTextInput("Fresh")
        // Pinning a new, unsaved note stores it, and the body typed afterwards must go to that
        // same note rather than a second one.
        editorMenu(s.cMenuPin)
        text(s.bodyPlaceholder).performTextInput("later")
        cd("Back").performClick()
        compose.waitUntil { vm.allActiveNotes.value.any { it.content == "later" } }
        // One note, with the title typed before pinning and the pin kept.
        assertEquals(listOf("Fresh" to true), vm.allActiveNotes.value.map { it.title to it.isPinned })
    }

    @Test
    fun plainTextTurnsAChecklistIntoOneLinePerItem() {
        seed("Todo", items = listOf(ChecklistItem(text = "eggs"), ChecklistItem(text = "tea", isChecked = true)))
        openRow("Todo")
        // Turns the checklist into text with one item per line, dropping the tick state.
        editorMenu(s.cMenuPlainText)
        text("eggs\ntea").assertIsDisplayed()
        cd("Back").performClick()
        compose.waitUntil { !stored("Todo").single().isChecklist }
        // Stored as a plain note holding those lines.
        assertEquals("eggs\ntea", stored("Todo").single().content)
    }

    @Test
    fun rowShowsATrimmedPreviewAndTheDateOnlyWhenTheirSettingsAreOn() {
        // The surrounding spaces check that the preview is trimmed.
        seed("Alpha", "  body  ")
        val time = hhmm(stored("Alpha").single().updatedAt)
        text("body").assertIsDisplayed()
        text(time).assertIsDisplayed()
        // With both settings off, the preview and time disappear while the title stays.
        vm.setShowContentPreview(false)
        vm.setShowLastModified(false)
        text("Alpha").assertIsDisplayed()
        text("body").assertDoesNotExist()
        text(time).assertDoesNotExist()
    }
}
