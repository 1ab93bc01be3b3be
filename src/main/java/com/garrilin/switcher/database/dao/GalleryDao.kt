package com.garrilin.switcher.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.garrilin.switcher.model.GalleryFolder
import com.garrilin.switcher.model.GalleryItem

@Dao
interface GalleryDao {

    @Insert
    fun insert(source: GalleryItem): Long

    @Update
    fun update(source: GalleryItem)

    @Delete
    fun delete(source: GalleryItem)

    @Query("SELECT * FROM GalleryItem")
    fun getAll(): List<GalleryItem>

    /**
     * Folders exist only as columns on items, so a folder with no items never appears. GROUP BY
     * yields one row per folder name, with its item count.
     */
    @Query("SELECT folderName AS folder, COUNT(*) AS count FROM GalleryItem GROUP BY folderName")
    fun getAllFolders(): List<GalleryFolder>

    @Query("SELECT * FROM GalleryItem WHERE folderName=:folder")
    fun getAllFromFolder(folder: String): List<GalleryItem>
}
