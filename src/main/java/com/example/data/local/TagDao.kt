/*
 * Room access to the tags table, shaped like the folder queries plus a lookup by name.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.data.model.TagEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    @Query("SELECT * FROM tags ORDER BY name COLLATE NOCASE")
    fun getAllTags(): Flow<List<TagEntity>>

    @Query("SELECT * FROM tags")
    suspend fun getAllTagsDirect(): List<TagEntity>

    /**
     * Ignores ASCII case, so "work" finds "Work"; null when none, and only one row when names
     * repeat.
     */
    @Query("SELECT * FROM tags WHERE name = :name COLLATE NOCASE LIMIT 1")
    suspend fun findByName(name: String): TagEntity?

    @Insert
    suspend fun insertTag(tag: TagEntity): Long

    @Query("DELETE FROM tags")
    suspend fun deleteAll()
}
