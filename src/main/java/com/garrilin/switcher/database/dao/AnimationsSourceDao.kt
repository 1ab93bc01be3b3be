/*
 * Room-generated CRUD access to the AnimationSource table: insert returns the new row id, update
 * and delete match rows by the entity's primary key, and the single-row lookup selects by uid.
 */
package com.garrilin.switcher.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.garrilin.switcher.model.source.AnimationSource

@Dao
interface AnimationsSourceDao {
    @Insert
    fun insert(source: AnimationSource): Long

    @Update
    fun update(source: AnimationSource)

    @Delete
    fun delete(source: AnimationSource)

    @Query("SELECT * FROM AnimationSource")
    fun getAll(): List<AnimationSource>

    @Query("SELECT * FROM AnimationSource WHERE uid = :uid")
    fun getByUid(uid: Long): AnimationSource
}
