/*
 * Lets the user edit one note in place and passes every change to the caller through callbacks.
 * NoteEditorScreen holds the typed title, body, checklist items and mode in remembered state keyed
 * on the note id, draws them over the themed paper, and sends them out with onSaveNote before
 * leaving or before a menu or picker action that changes the stored note. The overflow menu, the
 * folder picker, the tag picker and the AI dialog each have their own flag. ChecklistRow draws one
 * item and reports ticks and removal back to the editor, which then replaces or drops that item in
 * its list.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.InkpadAiAssistant
import com.example.data.model.ChecklistItem
import com.example.data.model.ChecklistJsonConverter
import com.example.data.model.FolderEntity
import com.example.data.model.NoteEntity
import com.example.data.model.TagEntity
import com.example.localization.AppLanguage
import com.example.localization.Strings
import com.example.ui.components.AiAssistantDialog
import com.example.ui.components.LinedPaperBackground
import com.example.ui.theme.InkpadFont
import com.example.ui.theme.InkpadPalette

/**
 * Edits one note: its title and either its body or its checklist. What is typed lives here, keyed
 * on the note's id, and goes to onSaveNote when the editor is left or before a menu action.
 */
@Composable
fun NoteEditorScreen(
    note: NoteEntity,
    folders: List<FolderEntity>,
    tags: List<TagEntity>,
    currentTheme: InkpadPalette,
    currentFont: InkpadFont,
    fontSize: Int,
    linedPaperEnabled: Boolean,
    strikethroughEnabled: Boolean,
    strings: Strings,
    currentLanguage: AppLanguage,
    aiAssistant: InkpadAiAssistant,
    onBack: () -> Unit,
    onSaveNote: (String, String, List<ChecklistItem>?) -> Unit,
    onTogglePin: (NoteEntity) -> Unit,
    onMoveToTrash: (NoteEntity) -> Unit,
    onDuplicate: (NoteEntity) -> Unit,
    onMoveToFolderId: (NoteEntity, Long?) -> Unit,
    onSetTag: (NoteEntity, String?) -> Unit
) {
    // Keyed on the id, so another active note starts from its own stored values, while a new copy
    // of the same note (after a save or a pin) keeps what is being typed. A new note's first save
    // gives it an id, which reloads the fields from what was just saved.
    var title by remember(note.id) { mutableStateOf(note.title) }
    var content by remember(note.id) { mutableStateOf(note.content) }
    var isChecklist by remember(note.id) { mutableStateOf(note.isChecklist) }
    // Items are parsed from the stored JSON once per id into a snapshot state list, so adding,
    // replacing or removing an element recomposes the rows.
    val items = remember(note.id) { ChecklistJsonConverter.parseJson(note.checklistJson).toMutableStateList() }
    var newItemText by remember(note.id) { mutableStateOf("") }

    // Unlike the fields above, these flags are not keyed on the id, so a change of note id leaves
    // them as they are.
    var showMenu by remember { mutableStateOf(false) }
    var showFolderDialog by remember { mutableStateOf(false) }
    var showTagDialog by remember { mutableStateOf(false) }
    var showAiDialog by remember { mutableStateOf(false) }

    // A plain note is saved with null items.
    val saveTyped = { onSaveNote(title, content, if (isChecklist) items.toList() else null) }
    // Both the system back below and the top bar arrow go through leave, so the typed text is
    // saved on either way out.
    val leave = {
        saveTyped()
        onBack()
    }
    // BackHandler takes the system back gesture while this screen is composed, so onBack is
    // reached only after the save.
    BackHandler { leave() }

    // Line height is 1.6 times the font size; at 16 sp the text rows are 25.6 sp apart.
    val textStyle = TextStyle(
        fontFamily = currentFont.composeFont,
        fontSize = fontSize.sp,
        lineHeight = (fontSize * 1.6f).sp,
        color = currentTheme.textColor
    )
    // The same 1.6 factor is converted to dp with the current density, so the ruled lines match
    // the text rows: 16 sp gives 25.6 sp, which is 25.6 dp at the default font scale.
    val lineSpacing = with(LocalDensity.current) { (fontSize * 1.6f).sp.toDp() }
    // Transparent containers and indicator lines let the paper colour and ruled lines show through
    // all three text fields; only the text and cursor take theme colours.
    val fieldColors = TextFieldDefaults.colors(
        focusedTextColor = currentTheme.textColor,
        unfocusedTextColor = currentTheme.textColor,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        cursorColor = currentTheme.accentColor
    )

    // The top bar and the weighted editing area are stacked in this column on the paper colour.
    Column(modifier = Modifier.fillMaxSize().background(currentTheme.paperBackground)) {
        // The bar has no title and holds only the back arrow and the actions below; its arrow
        // calls leave, so it saves just like the system back.
        SettingsTopBar(title = "", theme = currentTheme, onBack = leave) {
            IconButton(onClick = { showAiDialog = true }) {
                Icon(Icons.Default.AutoAwesome, strings.settingsAiAssistant, tint = currentTheme.headerContentColor)
            }
            // The Box anchors the menu at the overflow button.
            Box {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Default.MoreVert, "More", tint = currentTheme.headerContentColor)
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    // Each item closes the menu; those that change the stored note save what is
                    // typed first.
                    DropdownMenuItem(
                        text = { Text(if (note.isPinned) strings.cMenuUnpin else strings.cMenuPin) },
                        onClick = {
                            showMenu = false
                            saveTyped()
                            onTogglePin(note)
                        },
                        leadingIcon = ComposableSingletonsNoteEditorScreen.pushPinIcon
                    )
                    // Moving and labelling only open a picker here; the save happens once a folder
                    // or tag is chosen, so cancelling a picker saves nothing.
                    DropdownMenuItem(
                        text = { Text(strings.cMenuMove) },
                        onClick = {
                            showMenu = false
                            showFolderDialog = true
                        },
                        leadingIcon = ComposableSingletonsNoteEditorScreen.moveIcon
                    )
                    DropdownMenuItem(
                        text = { Text(strings.navLabels) },
                        onClick = {
                            showMenu = false
                            showTagDialog = true
                        },
                        leadingIcon = ComposableSingletonsNoteEditorScreen.labelIcon
                    )
                    DropdownMenuItem(
                        text = { Text(strings.cMenuCreateCopy) },
                        onClick = {
                            showMenu = false
                            saveTyped()
                            onDuplicate(note)
                        },
                        leadingIcon = ComposableSingletonsNoteEditorScreen.copyIcon
                    )
                    // Only a checklist can become plain text: its items become the body, one
                    // line each, and the note is saved as a plain note on leave.
                    if (isChecklist) {
                        // Example: items Milk and Eggs give the body Milk\nEggs. The ticked state
                        // is dropped, and with isChecklist false the next save sends null items.
                        DropdownMenuItem(
                            text = { Text(strings.cMenuPlainText) },
                            onClick = {
                                showMenu = false
                                content = items.joinToString("\n") { it.text }
                                items.clear()
                                isChecklist = false
                            },
                            leadingIcon = ComposableSingletonsNoteEditorScreen.textFieldsIcon
                        )
                    }
                    // The trash item is the only one drawn in the theme's error colour, and like
                    // pin and copy it saves before handing the note on.
                    DropdownMenuItem(
                        text = { Text(strings.cMenuMoveToTrash, color = MaterialTheme.colorScheme.error) },
                        onClick = {
                            showMenu = false
                            saveTyped()
                            onMoveToTrash(note)
                        },
                        leadingIcon = ComposableSingletonsNoteEditorScreen.deleteIcon
                    )
                }
            }
        }

        // weight(1f) gives this Box the height left under the top bar. The lined background is its
        // first child, so the scrolling fields are drawn over it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (linedPaperEnabled) {
                LinedPaperBackground(
                    lineColor = currentTheme.ruledLineColor,
                    lineSpacing = lineSpacing
                )
            }
            // Title, items and body scroll together as one column; the padding comes after
            // verticalScroll, so it scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                // A single-line bold copy of the shared style; its placeholder uses the same bold
                // weight in the subtitle colour.
                TextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(strings.titlePlaceholder, style = textStyle.copy(color = currentTheme.subtitleColor, fontWeight = FontWeight.Bold))
                    },
                    textStyle = textStyle.copy(fontWeight = FontWeight.Bold),
                    singleLine = true,
                    colors = fieldColors
                )
                if (isChecklist) {
                    // The index is looked up when the row is tapped, not when it was drawn,
                    // because items may have been added or removed since then. A negative index
                    // means the item is gone, and the tick is ignored. indexOf and remove match by
                    // equality, so they act on the first item equal to this one.
                    items.forEach { item ->
                        ChecklistRow(
                            item = item,
                            textStyle = textStyle,
                            strikethroughEnabled = strikethroughEnabled,
                            theme = currentTheme,
                            strings = strings,
                            onCheckedChange = { checked ->
                                val index = items.indexOf(item)
                                if (index >= 0) items[index] = item.copy(isChecked = checked)
                            },
                            onRemove = { items.remove(item) }
                        )
                    }
                    // Blank text adds nothing.
                    val addItem = {
                        if (newItemText.isNotBlank()) {
                            // The text is trimmed before it is stored, so "  Buy bread " becomes
                            // "Buy bread". The field is cleared only when an item was actually
                            // added.
                            items.add(ChecklistItem(text = newItemText.trim()))
                            newItemText = ""
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The keyboard's Done key and the plus button run the same addItem, so
                        // either one adds the item.
                        TextField(
                            value = newItemText,
                            onValueChange = { newItemText = it },
                            modifier = Modifier.weight(1f),
                            placeholder = {
                                Text(strings.addItemPlaceholder, style = textStyle.copy(color = currentTheme.subtitleColor))
                            },
                            textStyle = textStyle,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { addItem() }),
                            colors = fieldColors
                        )
                        IconButton(onClick = addItem) {
                            Icon(Icons.Default.Add, "Add", tint = currentTheme.accentColor)
                        }
                    }
                } else {
                    // The 300 dp minimum height keeps a large tap area even when the body is empty
                    // or short.
                    TextField(
                        value = content,
                        onValueChange = { content = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp),
                        placeholder = {
                            Text(strings.bodyPlaceholder, style = textStyle.copy(color = currentTheme.subtitleColor))
                        },
                        textStyle = textStyle,
                        colors = fieldColors
                    )
                }
            }
        }
    }

    // Folder picker: "no folder" first, then every folder.
    if (showFolderDialog) {
        // Every choice here closes the dialog, saves the typed text and then moves the note; a
        // null folder id stands for no folder.
        AlertDialog(
            onDismissRequest = { showFolderDialog = false },
            confirmButton = ComposableSingletonsNoteEditorScreen.emptyFolderDialogConfirmButton,
            dismissButton = {
                TextButton(onClick = { showFolderDialog = false }) { Text(strings.btnCancel) }
            },
            title = { Text(strings.cMenuMove) },
            text = {
                Column {
                    TextButton(
                        onClick = {
                            showFolderDialog = false
                            saveTyped()
                            onMoveToFolderId(note, null)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("— ${strings.navAll} (Klasörsüz) —")
                    }
                    // There is one button per folder, in the order the caller gives them, and each
                    // passes that folder's id on.
                    folders.forEach { folder ->
                        TextButton(
                            onClick = {
                                showFolderDialog = false
                                saveTyped()
                                onMoveToFolderId(note, folder.id)
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(folder.name)
                        }
                    }
                }
            }
        )
    }

    // Tag picker: the no-tag button first, then every tag in its colour.
    if (showTagDialog) {
        // As with folders, a choice closes the dialog and saves before onSetTag. The tag is passed
        // by name, and null clears it.
        AlertDialog(
            onDismissRequest = { showTagDialog = false },
            confirmButton = ComposableSingletonsNoteEditorScreen.emptyTagDialogConfirmButton,
            dismissButton = {
                TextButton(onClick = { showTagDialog = false }) { Text(strings.btnCancel) }
            },
            title = { Text(strings.navLabels) },
            text = {
                Column {
                    TextButton(
                        onClick = {
                            showTagDialog = false
                            saveTyped()
                            onSetTag(note, null)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsNoteEditorScreen.noLabelButtonLabel
                    )
                    tags.forEach { tag ->
                        TextButton(
                            onClick = {
                                showTagDialog = false
                                saveTyped()
                                onSetTag(note, tag.name)
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // tag.colorHex must be in a form android.graphics.Color.parseColor
                            // accepts, such as #RRGGBB. parseColor throws on anything else, and
                            // that would happen while the dialog is being composed.
                            Icon(
                                Icons.AutoMirrored.Filled.Label,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(android.graphics.Color.parseColor(tag.colorHex))
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(tag.name)
                        }
                    }
                }
            }
        )
    }

    // Works on the open note's body; the result replaces it, and the dialog closes itself.
    if (showAiDialog) {
        // The dialog receives only the body, not the title or the checklist items. Its result is
        // kept in content and reaches storage only with the next save.
        AiAssistantDialog(
            notesContent = content,
            strings = strings,
            currentLanguage = currentLanguage,
            aiAssistant = aiAssistant,
            onInsertAiResult = { result -> content = result },
            onApplyToCurrentNote = { result -> content = result },
            onDismiss = { showAiDialog = false }
        )
    }
}

/**
 * One checklist item. A tap anywhere on the row ticks it; the close button removes it.
 */
@Composable
private fun ChecklistRow(
    item: ChecklistItem,
    textStyle: TextStyle,
    strikethroughEnabled: Boolean,
    theme: InkpadPalette,
    strings: Strings,
    onCheckedChange: (Boolean) -> Unit,
    onRemove: () -> Unit
) {
    // The whole row is one toggleable with the checkbox role. A tap anywhere on it, or an
    // accessibility toggle, reports the opposite of item.isChecked through onCheckedChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = item.isChecked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With onCheckedChange null, the box itself is not clickable; it only shows the state, and
        // taps fall to the row's toggle.
        Checkbox(
            checked = item.isChecked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(checkedColor = theme.accentColor, uncheckedColor = theme.subtitleColor)
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the text take the free width and pushes the close button to the end. A
        // ticked item is dimmed to the subtitle colour, and it is struck through only when
        // strikethroughEnabled is also on.
        Text(
            text = item.text,
            modifier = Modifier.weight(1f),
            style = textStyle.copy(
                color = if (item.isChecked) theme.subtitleColor else theme.textColor,
                textDecoration = if (item.isChecked && strikethroughEnabled) TextDecoration.LineThrough else null
            )
        )
        // The item text in the description tells the remove buttons apart.
        IconButton(onClick = onRemove) {
            Icon(Icons.Default.Close, "${strings.btnDelete} ${item.text}", tint = theme.subtitleColor)
        }
    }
}
