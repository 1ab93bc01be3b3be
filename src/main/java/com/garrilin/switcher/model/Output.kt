/*
 * Holds one output entry and implements Parcelable by hand so Android can pass it between
 * components. writeToParcel and createFromParcel must keep the same field order.
 */
package com.garrilin.switcher.model

import android.os.Parcel
import android.os.Parcelable

data class Output(
        var id: String,
        var status: String?,
        var enabled: Boolean,
        var title: String?,
        var socialMediaAccountType: String,
        var createdOn: String,
        var streamingStatus: String?,
        var identifier: String?
) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeString(status)
    // 1 stands for true; createFromParcel reads it back as readInt() != 0.
    parcel.writeInt(if (enabled) 1 else 0)
    parcel.writeString(title)
    parcel.writeString(socialMediaAccountType)
    parcel.writeString(createdOn)
    parcel.writeString(streamingStatus)
    parcel.writeString(identifier)
  }

  companion object CREATOR : Parcelable.Creator<Output> {

    override fun createFromParcel(parcel: Parcel): Output {
      // The !! reads expect id, socialMediaAccountType and createdOn to be non-null, which their
      // non-null types guarantee when writing.
      return Output(
              parcel.readString()!!,
              parcel.readString(),
              parcel.readInt() != 0,
              parcel.readString(),
              parcel.readString()!!,
              parcel.readString()!!,
              parcel.readString(),
              parcel.readString()
      )
    }

    override fun newArray(size: Int): Array<Output?> {
      return arrayOfNulls(size)
    }
  }
}
