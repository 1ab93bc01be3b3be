/*
 * Declares callbacks a gallery adapter uses to report clicks on items or folders, and delete or
 * share requests for items.
 */
package com.garrilin.switcher.interfaces

import com.garrilin.switcher.model.GalleryFolder
import com.garrilin.switcher.model.GalleryItem

interface AdapterGalleryButtonsListener {
    fun onItemClick(item: GalleryItem)
    /**
     * Overloads the gallery item click for folders.
     */
    fun onItemClick(item: GalleryFolder)
    fun deleteGalleryItem(item: GalleryItem)
    fun shareGalleryItem(item: GalleryItem)
}
