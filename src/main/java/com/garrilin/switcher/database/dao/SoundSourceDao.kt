/*
 * Room access to SoundSource rows; fetching goes by the string id while deleting goes by the
 * numeric uid, and there is no entity-based delete.
 */
package com.garrilin.switcher.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.garrilin.switcher.model.source.SoundSource

@Dao
interface SoundSourceDao {
    @Insert
    fun insert(source: SoundSource): Long

    @Update
    fun update(source: SoundSource)


    @Query("SELECT * FROM SoundSource")
    fun getAll(): List<SoundSource>

    @Query("SELECT * FROM SoundSource WHERE id = :id")
    fun getById(id: String): SoundSource

    @Query("DELETE FROM SoundSource WHERE uid = :uid")
    fun deleteById(uid: Long)
}
