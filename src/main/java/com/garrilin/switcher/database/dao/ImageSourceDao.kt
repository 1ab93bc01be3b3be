/*
 * Room access to ImageSource rows, which two boolean columns split into backgrounds, user uploads
 * and, when both flags are false, dashboard images.
 */
package com.garrilin.switcher.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.garrilin.switcher.model.source.ImageSource

@Dao
interface ImageSourceDao {
    @Insert
    fun insert(source: ImageSource): Long

    @Update
    fun update(source: ImageSource)

    @Delete
    fun delete(source: ImageSource)

    @Query("SELECT * FROM ImageSource")
    fun getAll(): List<ImageSource>

    /**
     * Room stores booleans as 0 and 1, so this keeps only rows where both flags are false.
     */
    @Query("SELECT * FROM ImageSource where isBackground=0 AND isUserUpload=0")
    fun getAllForDashboard(): List<ImageSource>

    @Query("SELECT * FROM ImageSource WHERE isBackground = 1")
    fun getAllBackground(): List<ImageSource>

    @Query("SELECT * FROM ImageSource WHERE isUserUpload = 1")
    fun getAllUserUploads(): List<ImageSource>

    @Query("SELECT * FROM ImageSource WHERE uid = :uid")
    fun getByUid(uid: Long): ImageSource

    /**
     * Looks up by id rather than uid and ignores both flags; returns null when no row has that id.
     */
    @Query("SELECT * FROM ImageSource WHERE id = :id")
    fun existInDashboard(id: String): ImageSource?
}
