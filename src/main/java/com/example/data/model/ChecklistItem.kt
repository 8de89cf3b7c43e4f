package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class ChecklistItem(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isChecked: Boolean = false
)

/** Keeps a checklist's items in NoteEntity.checklistJson as a JSON array of {id, text, isChecked}. */
object ChecklistJsonConverter {
    fun toJson(items: List<ChecklistItem>): String {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().put("id", item.id).put("text", item.text).put("isChecked", item.isChecked))
        }
        return array.toString()
    }

    // Blank or malformed JSON gives an empty list.
    fun parseJson(json: String): List<ChecklistItem> = try {
        val array = JSONArray(json.ifBlank { "[]" })
        (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            ChecklistItem(
                id = obj.optString("id", UUID.randomUUID().toString()),
                text = obj.optString("text", ""),
                isChecked = obj.optBoolean("isChecked", false)
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
