/*
 * Outcome of an assistant call: returned text or an error message.
 */
package com.example.ai

sealed class AiResult {
    data class Success(val text: String) : AiResult()
    data class Error(val message: String) : AiResult()
}
