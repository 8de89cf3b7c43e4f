/*
 * Calls the assistant's suspend functions directly inside runBlocking, with no Android host, and
 * checks exact output strings: errors on blank input, summary truncation, headings per language,
 * grammar fixing and smart titles.
 */
package com.example.ai

import com.example.localization.AppLanguage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InkpadAiAssistantTest {
    private val ai = InkpadAiAssistant()

    @Test
    fun blankInputGivesErrors() = runBlocking {
        assertTrue(ai.summarize("  \n ", AppLanguage.EN) is AiResult.Error)
        assertTrue(ai.fixGrammar("", AppLanguage.EN) is AiResult.Error)
        assertEquals("Untitled Note", ai.generateSmartTitle(" "))
    }

    @Test
    fun summaryKeepsFourLinesOfAtMostEightyCharacters() = runBlocking {
        // Worked case: the 200-character first line is cut to 80 and the blank line is skipped. Of
        // the five remaining lines, only the first four become bullets, so "fifth" is dropped.
        val text = listOf("a".repeat(200), "", "second", "third", "fourth", "fifth").joinToString("\n")
        val result = ai.summarize(text, AppLanguage.EN) as AiResult.Success
        assertEquals("📋 Note Summary:\n• ${"a".repeat(80)}\n• second\n• third\n• fourth", result.text)
    }

    @Test
    fun languageBranchesPickTheirHeadings() = runBlocking {
        // The expected order follows AppLanguage.values(), so reordering the enum changes this
        // list.
        val headings = AppLanguage.values().map { (ai.translate("x", it) as AiResult.Success).text.lines().first() }
        assertEquals(listOf("Çeviri (Türkçe):", "Übersetzung (Deutsch):", "Translation (English):", "Traduction (Français):"), headings)
        assertTrue((ai.summarize("x", AppLanguage.DE) as AiResult.Success).text.startsWith("📋 Notiz-Zusammenfassung:"))
        assertTrue((ai.expandText("x", AppLanguage.FR) as AiResult.Success).text.startsWith("x\n\n💡 Points d'action"))
    }

    @Test
    fun grammarAndSmartTitleRules() = runBlocking {
        // Runs of spaces collapse to one, the newline becomes a space, and a letter after "." is
        // capitalised while one after "?" is not.
        assertEquals("First one. Second? third", (ai.fixGrammar("first   one.\nsecond? third", AppLanguage.EN) as AiResult.Success).text)
        // Leading blank lines are skipped and the first real line gets the "My Note: " prefix. A
        // 50-character line instead comes back cut to 36 characters, with no prefix.
        assertEquals("My Note: Hi", ai.generateSmartTitle("\nHi\nmore"))
        assertEquals("x".repeat(36), ai.generateSmartTitle("x".repeat(50)))
    }
}
