package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A note or checklist; tag is the tag's name, "" for none. checklistJson holds the items as ChecklistJsonConverter writes them. */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val content: String = "",
    val isChecklist: Boolean = false,
    val checklistJson: String = "[]",
    val folderId: Long? = null,
    val tag: String = "",
    val isPinned: Boolean = false,
    val isTrash: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
