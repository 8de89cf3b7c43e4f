/*
 * Each action button wraps an InkpadAiAssistant call in a suspend lambda and hands it to run,
 * which launches it on the dialog's coroutine scope. When the call returns, run stores a Success
 * text in result or an Error message in errorMessage and clears the other, and recomposition shows
 * whichever is set below the inputs. Translate reads the language picked in the chips; the other
 * calls take currentLanguage or no language. Buttons stay enabled while a call runs, so after
 * quick taps the state shows the call that finished last.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.AiResult
import com.example.ai.InkpadAiAssistant
import com.example.localization.AppLanguage
import com.example.localization.Strings
import kotlinx.coroutines.launch

/**
 * Runs one of the assistant's actions on [notesContent] and shows what it returns. A successful
 * result can be inserted ([onInsertAiResult]) or applied to the open note
 * ([onApplyToCurrentNote]); both then close the dialog. An error message is shown in its place.
 */
@Composable
fun AiAssistantDialog(
    notesContent: String,
    strings: Strings,
    currentLanguage: AppLanguage,
    aiAssistant: InkpadAiAssistant,
    onInsertAiResult: (String) -> Unit,
    onApplyToCurrentNote: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The scope ends with the dialog, which cancels an action still running.
    val scope = rememberCoroutineScope()
    // The custom prompt's text; it is never cleared here, so after Ask it stays in the field for
    // another try.
    var prompt by remember { mutableStateOf("") }
    // Starts at EN rather than currentLanguage, and changes only through the chips below.
    var targetLanguage by remember { mutableStateOf(AppLanguage.EN) }
    // Only a Success text goes into result; an Error message goes into errorMessage.
    var result by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // A lambda so each button can pass any suspend call; launch returns at once and the state
    // changes only when the call completes.
    val run: (suspend () -> AiResult) -> Unit = { action ->
        scope.launch {
            // The branches cover both AiResult subclasses; a new subclass needs its own branch
            // here.
            when (val aiResult = action()) {
                is AiResult.Success -> {
                    result = aiResult.text
                    // Clearing the error keeps an earlier failure from showing beside the new
                    // text.
                    errorMessage = null
                }
                is AiResult.Error -> {
                    // Dropping the old text also removes Insert and Apply, so a result from an
                    // earlier call cannot be applied after a failure.
                    result = null
                    errorMessage = aiResult.message
                }
            }
        }
    }

    // Back or an outside tap goes straight to onDismiss, so neither result callback is called.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = strings.settingsAiAssistant) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Summarize, grammar and expand send the whole notesContent with currentLanguage
                // and ignore the prompt field.
                OutlinedButton(
                    onClick = { run { aiAssistant.summarize(notesContent, currentLanguage) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.aiActionSummarize)
                }
                OutlinedButton(
                    onClick = { run { aiAssistant.fixGrammar(notesContent, currentLanguage) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.aiActionFixGrammar)
                }
                OutlinedButton(
                    onClick = { run { aiAssistant.expandText(notesContent, currentLanguage) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.aiActionExpand)
                }
                // The target language for the translate action.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // One chip per AppLanguage entry in declaration order; tapping one only
                    // changes targetLanguage and starts no call.
                    AppLanguage.entries.forEach { language ->
                        FilterChip(
                            selected = language == targetLanguage,
                            onClick = { targetLanguage = language },
                            label = { Text(text = language.name) }
                        )
                    }
                }
                // Translate is the only action that uses targetLanguage; the chips have no effect
                // on the others.
                OutlinedButton(
                    onClick = { run { aiAssistant.translate(notesContent, targetLanguage) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.aiActionTranslate)
                }
                // generateSmartTitle returns the title itself rather than an AiResult.
                OutlinedButton(
                    onClick = { run { AiResult.Success(aiAssistant.generateSmartTitle(notesContent)) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.aiActionSmartTitle)
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = prompt,
                    onValueChange = { prompt = it },
                    placeholder = { Text(text = strings.aiPromptPlaceholder) },
                    modifier = Modifier.fillMaxWidth()
                )
                // Ask passes prompt exactly as typed, untrimmed and possibly blank, since the
                // button has no enabled condition.
                Button(
                    onClick = { run { aiAssistant.customPrompt(prompt, notesContent, currentLanguage) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = strings.aiBtnAsk)
                }
                // Before the first call both values are null and neither block shows; afterwards
                // run keeps at most one of them set.
                errorMessage?.let { message ->
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(text = message, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                }
                // text is the value captured here, so Insert and Apply hand over exactly what is
                // displayed.
                result?.let { text ->
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(text = text, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // No Strings key names these two actions, so their labels are literals.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The callback runs before onDismiss, so the caller gets the text while
                        // the dialog is still open.
                        TextButton(
                            onClick = {
                                onInsertAiResult(text)
                                onDismiss()
                            }
                        ) {
                            Text(text = "Insert")
                        }
                        TextButton(
                            onClick = {
                                onApplyToCurrentNote(text)
                                onDismiss()
                            }
                        ) {
                            Text(text = "Apply")
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The only button in the dialog's button row; it closes without passing the result
                // anywhere.
                Text(text = strings.btnCancel)
            }
        }
    )
}
