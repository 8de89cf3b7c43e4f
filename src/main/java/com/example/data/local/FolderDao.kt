/*
 * Room access to the folders table: a Flow sorted by name ignoring ASCII case, two identical
 * unsorted one-shot reads, an insert returning the new row id, and a full delete.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.data.model.FolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY name COLLATE NOCASE")
    fun getAllFolders(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders")
    suspend fun getAllFoldersDirect(): List<FolderEntity>

    @Query("SELECT * FROM folders")
    suspend fun getFoldersList(): List<FolderEntity>

    @Insert
    suspend fun insertFolder(folder: FolderEntity): Long

    @Query("DELETE FROM folders")
    suspend fun deleteAll()
}
