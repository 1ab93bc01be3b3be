/*
 * Room access to CombinationSource rows, whose uid is the value CombinationOptionsDao filters
 * Combination rows by through their combinationSourceId column.
 */
package com.garrilin.switcher.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.garrilin.switcher.model.source.CombinationSource

@Dao
interface CombinationDao {
    @Insert
    fun insert(source: CombinationSource): Long

    @Update
    fun update(source: CombinationSource)

    @Delete
    fun delete(source: CombinationSource)

    @Query("SELECT * FROM CombinationSource")
    fun getAll(): List<CombinationSource>

    @Query("SELECT * FROM CombinationSource WHERE uid = :uid")
    fun getByUid(uid: Long): CombinationSource

    /**
     * Deletes by uid without needing a loaded entity, unlike delete above; a uid with no matching
     * row deletes nothing and raises no error.
     */
    @Query("DELETE FROM CombinationSource WHERE uid = :uid")
    fun deleteById(uid: Long)
}
