/*
 * Declares the Room database over six entity tables and exposes one DAO accessor per table. Room
 * generates the concrete class and the accessor bodies, so each abstract method here returns a
 * ready DAO.
 */
package com.garrilin.switcher.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.garrilin.switcher.database.dao.AnimationsSourceDao
import com.garrilin.switcher.database.dao.CombinationDao
import com.garrilin.switcher.database.dao.CombinationOptionsDao
import com.garrilin.switcher.database.dao.GalleryDao
import com.garrilin.switcher.database.dao.ImageSourceDao
import com.garrilin.switcher.database.dao.SoundSourceDao
import com.garrilin.switcher.model.GalleryItem
import com.garrilin.switcher.model.TemplateCombination.Combination
import com.garrilin.switcher.model.source.AnimationSource
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.SoundSource

/**
 * Any column change in a listed entity changes the schema, so the version must rise with it;
 * exportSchema = false means Room writes no schema file at build time.
 */
@Database(entities = [ImageSource::class, AnimationSource::class, SoundSource::class, CombinationSource::class, Combination::class, GalleryItem::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun imageSourceDao(): ImageSourceDao
    abstract fun animationsSourceDao(): AnimationsSourceDao
    abstract fun soundEffectSourceDao(): SoundSourceDao
    abstract fun combinationDao(): CombinationDao
    abstract fun combinationOptionsDao(): CombinationOptionsDao
    abstract fun galleryDao(): GalleryDao
}
