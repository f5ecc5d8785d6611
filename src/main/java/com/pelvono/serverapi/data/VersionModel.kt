/*
 * Holds update details that can travel through an Android Parcel. The Parcel constructor and
 * writeToParcel must keep the same field order: a string, an int, then three strings. Callers read
 * the private update_type through the mapped updateType.
 */
package com.pelvono.serverapi.data

import android.os.Parcel
import android.os.Parcelable

data class VersionModel(val mark:String, private val update_type:Int, val url:String
                        , val version:String, val version_details:String):Parcelable {
    enum class UpdateType {
        FORCE,
        SUGGEST,
        NOT_SHOW,
    }

    val updateType
        get() = when(update_type) {
            1 -> UpdateType.FORCE
            2 -> UpdateType.SUGGEST
            else -> UpdateType.NOT_SHOW
        }

    /**
     * Reads fields in the order writeToParcel writes them, and a null string read back becomes an
     * empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "") {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mark)
        parcel.writeInt(update_type)
        parcel.writeString(url)
        parcel.writeString(version)
        parcel.writeString(version_details)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VersionModel> {
        override fun createFromParcel(parcel: Parcel): VersionModel {
            return VersionModel(parcel)
        }

        override fun newArray(size: Int): Array<VersionModel?> {
            return arrayOfNulls(size)
        }
    }
}
