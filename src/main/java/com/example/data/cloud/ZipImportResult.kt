/*
 * Reports a zip import's outcome; only the success flag is required.
 */
package com.example.data.cloud

data class ZipImportResult(
    val success: Boolean,
    val notesCount: Int = 0,
    val foldersCount: Int = 0,
    val tagsCount: Int = 0,
    val message: String = ""
)
