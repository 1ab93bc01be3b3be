/*
 * Reads, adds and clears the Combination rows tied to one combinationSourceId, always as a whole
 * set for that id.
 */
package com.garrilin.switcher.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.garrilin.switcher.model.TemplateCombination.Combination

@Dao
interface CombinationOptionsDao {

    @Insert
    fun insert(entity: Combination): Long

    @Query("SELECT * FROM Combination WHERE combinationSourceId = :sourceId")
    fun getAll(sourceId: Long): List<Combination>

    /**
     * Returns how many rows were removed, zero when that source had none.
     */
    @Query("DELETE FROM Combination WHERE combinationSourceId = :sourceId")
    fun deleteAll(sourceId: Long): Int
}
