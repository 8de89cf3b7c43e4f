/*
 * Tests InkpadViewModel directly on Robolectric's application, with no UI, covering three areas.
 * These are how displayed notes are filtered and ordered, how a new note is inserted once and then
 * updated, and whether settings persist. Results that arrive through the main looper or background
 * threads are awaited with waitFor. A restart is modelled by a second view model on the same
 * application, so whatever it reads back came from storage.
 */
package com.example.viewmodel

import android.os.Looper
import com.example.data.model.ChecklistItem
import com.example.localization.AppLanguage
import com.example.ui.theme.InkpadFont
import com.example.ui.theme.InkpadThemeId
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InkpadViewModelTest {
    /**
     * Every call builds a fresh view model over the same Application, sharing its database and
     * stored settings.
     */
    private fun newViewModel() = InkpadViewModel(RuntimeEnvironment.getApplication())

    /**
     * Runs up to 500 rounds. Each advances the main looper 10 ms of virtual time, then sleeps 5 ms
     * so background threads can finish. That is at most 5 s virtual and at least 2.5 s real before
     * it fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not met")
    }

    private fun InkpadViewModel.addNote(title: String, content: String, items: List<ChecklistItem>? = null) {
        createNewNote(items != null)
        saveActiveNote(title, content, items)
        waitFor { allActiveNotes.value.any { it.title == title } }
    }

    /**
     * Reads displayedNotes, the filtered and ordered list, not allActiveNotes.
     */
    private fun InkpadViewModel.titles() = displayedNotes.value.map { it.title }

    @Test
    fun displayedNotesAreFilteredAndOrdered() {
        val vm = newViewModel()
        vm.createFolder("Home")
        waitFor { vm.allFolders.value.isNotEmpty() }
        vm.addNote("Alpha", "buy milk")
        vm.addNote("Beta", "bread")
        vm.addNote("Gamma", "tea")
        val alpha = vm.allActiveNotes.value.single { it.title == "Alpha" }
        vm.moveNoteToFolder(alpha, vm.allFolders.value.single().id)
        vm.setNoteTag(alpha, "home")
        vm.togglePin(vm.allActiveNotes.value.single { it.title == "Beta" })
        waitFor { vm.titles() == listOf("Beta", "Gamma", "Alpha") }

        vm.setSearchQuery("MILK")
        waitFor { vm.titles() == listOf("Alpha") }
        vm.setSearchQuery("beta")
        waitFor { vm.titles() == listOf("Beta") }
        vm.setSearchQuery("")
        vm.selectFolder(vm.allFolders.value.single().id)
        waitFor { vm.titles() == listOf("Alpha") }
        vm.selectFolder(null)
        vm.selectTag("home")
        waitFor { vm.titles() == listOf("Alpha") }
        vm.selectTag(null)

        vm.moveToTrash(vm.allActiveNotes.value.single { it.title == "Gamma" })
        waitFor { vm.titles() == listOf("Beta", "Alpha") && vm.trashNotes.value.map { it.title } == listOf("Gamma") }
    }

    @Test
    fun newNoteIsInsertedOnceThenUpdated() {
        val vm = newViewModel()
        vm.createNewNote(true)
        vm.saveActiveNote("List", "", listOf(ChecklistItem(text = "a")))
        vm.saveActiveNote("List 2", "a", null)
        waitFor { vm.allActiveNotes.value.map { it.title } == listOf("List 2") }
        assertEquals(false, vm.activeNote.value!!.isChecklist)
        assertEquals(Screen.Editor, vm.currentScreen.value)
    }

    @Test
    fun settingsAreKeptAcrossARestart() {
        with(newViewModel()) {
            setTheme(InkpadThemeId.NIGHTMODE)
            setFont(InkpadFont.INCONSOLATA)
            setFontSize(22)
            setLanguage(AppLanguage.FR)
            setLinedPaper(true)
            setStrikethrough(true)
            setShowLastModified(false)
            setShowContentPreview(false)
            setAutoSync(true)
            setPinLock(true)
        }
        with(newViewModel()) {
            assertEquals(InkpadThemeId.NIGHTMODE, currentTheme.value.id)
            assertEquals(InkpadFont.INCONSOLATA, currentFont.value)
            assertEquals(22, fontSize.value)
            assertEquals(AppLanguage.FR, language.value)
            assertEquals("Paramètres", strings.value.navSettings)
            assertEquals(listOf(true, true, false, false, true, true), listOf(
                linedPaperEnabled.value, strikethroughEnabled.value, showLastModified.value,
                showContentPreview.value, autoSyncEnabled.value, isPinLockEnabled.value
            ))
        }
    }
}
