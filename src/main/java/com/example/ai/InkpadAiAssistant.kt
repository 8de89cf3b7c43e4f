/*
 * Provides note-assistant operations that run on Dispatchers.Default and build their output
 * locally from the input text and per-language templates. Most methods wait a fixed delay first
 * and return AiResult, which is Success with the built text or Error when the input is blank.
 * generateSmartTitle returns a plain String and has no delay. Each when over AppLanguage covers
 * TR, DE, EN and FR without an else, so a new AppLanguage entry needs a branch in every one. No
 * state is shared, so calls can run in any order or concurrently.
 */
package com.example.ai

import com.example.localization.AppLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class InkpadAiAssistant {

    // 1. Summarization
    suspend fun summarize(text: String, lang: AppLanguage): AiResult = withContext(Dispatchers.Default) {
        // The delay comes before the blank check, so blank input still waits 400 ms before getting
        // its Error.
        delay(400)
        if (text.isBlank()) return@withContext AiResult.Error("No content to summarize")
        
        // Blank lines are dropped before take(4), so "a\n\n\nb" gives two bullets; at most four
        // lines appear, each cut to 80 characters.
        val lines = text.lines().filter { it.isNotBlank() }
        val bulletPoints = lines.take(4).joinToString("\n") { line ->
            "• ${line.take(80)}"
        }
        
        val prefix = when (lang) {
            AppLanguage.TR -> "📋 Not Özeti:\n"
            AppLanguage.DE -> "📋 Notiz-Zusammenfassung:\n"
            AppLanguage.EN -> "📋 Note Summary:\n"
            AppLanguage.FR -> "📋 Résumé de la note :\n"
        }
        AiResult.Success("$prefix$bulletPoints")
    }

    // 2. Spelling and Grammar Correction
    suspend fun fixGrammar(text: String, lang: AppLanguage): AiResult = withContext(Dispatchers.Default) {
        delay(350)
        if (text.isBlank()) return@withContext AiResult.Error("Empty text")
        
        // Simulate polishing grammar
        val corrected = text.replace(Regex("\\s+"), " ")
            .split(". ")
            .joinToString(". ") { sentence ->
                if (sentence.isNotEmpty()) {
                    (if (sentence[0].isLowerCase()) sentence[0].titlecase() else sentence[0].toString()) + sentence.substring(1)
                } else sentence
            }
        // Every whitespace run, including newlines, becomes one space, and only text after ". " is
        // capitalized: "hi.  there" becomes "hi. there", splits to ["hi", "there"] and yields "Hi.
        // There".
        AiResult.Success(corrected)
    }

    // 3. Expansion (Generate tasks/action steps)
    suspend fun expandText(text: String, lang: AppLanguage): AiResult = withContext(Dispatchers.Default) {
        // There is no blank check here, so empty text still gets the three language-specific steps
        // appended.
        delay(450)
        
        val expanded = when (lang) {
            AppLanguage.TR -> "$text\n\n💡 Ek Açıklamalar ve Yapılacak Adımlar:\n1. Konuyla ilgili araştırmayı tamamla\n2. İlgili kişilerle iletişime geç\n3. Takip notlarını güncelle"
            AppLanguage.DE -> "$text\n\n💡 Zusätzliche Anmerkungen und Schritte:\n1. Recherche zum Thema abschließen\n2. Relevante Personen kontaktieren\n3. Folgemaßnahmen dokumentieren"
            AppLanguage.EN -> "$text\n\n💡 Action Items & Next Steps:\n1. Follow up on key requirements\n2. Coordinate with team members\n3. Finalize draft and archive updates"
            AppLanguage.FR -> "$text\n\n💡 Points d'action et étapes suivantes :\n1. Vérifier les détails clés\n2. Contacter les personnes concernées\n3. Mettre à jour le suivi"
        }
        AiResult.Success(expanded)
    }

    // 4. Translation
    suspend fun translate(text: String, targetLang: AppLanguage): AiResult = withContext(Dispatchers.Default) {
        // The text itself is returned unchanged under a heading naming the target language; blank
        // input is not rejected.
        delay(400)
        val translatedNote = when (targetLang) {
            AppLanguage.TR -> "Çeviri (Türkçe):\n$text"
            AppLanguage.DE -> "Übersetzung (Deutsch):\n$text"
            AppLanguage.EN -> "Translation (English):\n$text"
            AppLanguage.FR -> "Traduction (Français):\n$text"
        }
        AiResult.Success(translatedNote)
    }

    // 5. Generate Smart Title
    suspend fun generateSmartTitle(content: String): String = withContext(Dispatchers.Default) {
        // This check returns before any work is done.
        if (content.isBlank()) return@withContext "Untitled Note"
        // Pick first non-blank line, limit to 36 chars
        val firstLine = content.lineSequence().find { it.isNotBlank() } ?: "Note"
        val clean = firstLine.trim().take(36)
        // The 36-character cap applies before the prefix, so "  Hi  " trims to "Hi" (length 2) and
        // becomes "My Note: Hi".
        if (clean.length < 5) "My Note: $clean" else clean
    }

    // 6. Custom Prompt Processor
    suspend fun customPrompt(prompt: String, noteContent: String, lang: AppLanguage): AiResult = withContext(Dispatchers.Default) {
        delay(500)
        // The prompt is inserted verbatim inside quotes in each template.
        val response = when (lang) {
            AppLanguage.TR -> "🤖 Inkpad AI Yanıtı:\n\"$prompt\" isteğiniz doğrultusunda analiz edildi:\n\n• Önemli noktalar tespit edildi.\n• Notunuz optimize edildi ve düzenlendi."
            AppLanguage.DE -> "🤖 Inkpad KI Antwort:\nBasierend auf Ihrer Anfrage \"$prompt\":\n\n• Wichtige Kernpunkte wurden identifiziert.\n• Ihre Notiz wurde strukturiert und verbessert."
            AppLanguage.EN -> "🤖 Inkpad AI Response:\nIn response to: \"$prompt\":\n\n• Identified key focus areas.\n• Structured and refined the note content."
            AppLanguage.FR -> "🤖 Réponse IA Inkpad :\nEn réponse à : \"$prompt\" :\n\n• Les points essentiels ont été analysés.\n• Votre note a été optimisée."
        }
        AiResult.Success(response)
    }
}
