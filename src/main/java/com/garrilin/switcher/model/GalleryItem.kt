/*
 * Describes one stored gallery file as a Room entity that can also pass between Android components
 * as a Parcelable. Room builds it through the primary constructor, generating uid when it is null
 * and storing folder in the folderName column. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.garrilin.switcher.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Gallery local items are parcelable
 */

@Entity
data class GalleryItem(@PrimaryKey(autoGenerate = true) var uid: Long? = null,
                       var location: String? = null,
                       var name: String? = null,
                       var type: String? = null,
                       var createdOn: Long,
                       @ColumnInfo(name = "folderName") var folder: String
                       ) : Parcelable {
    @Ignore
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null uid writes only the 0 flag; a uid of 5 writes 1, then 5, which matches the
        // constructor's reads.
        if(uid != null) {
            parcel.writeInt(1)

            parcel.writeLong(uid!!)
        } else
            parcel.writeInt(0)
        parcel.writeString(location)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeLong(createdOn)
        parcel.writeString(folder)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable machinery can find it to rebuild single items and
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(parcel: Parcel): GalleryItem {
            return GalleryItem(parcel)
        }

        override fun newArray(size: Int): Array<GalleryItem?> {
            return arrayOfNulls(size)
        }
    }
}
