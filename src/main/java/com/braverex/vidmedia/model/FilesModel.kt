/*
 * Carries a file's name, path and last-modified time and packs them into a Parcel, so lists of
 * them can pass between screens in an Intent.
 */
package com.braverex.vidmedia.model

import android.os.Parcel
import android.os.Parcelable

open class FilesModel(filename: String, filepath: String, date: Long) : Parcelable {
    var name: String = filename
    var path: String = filepath
    var lastModified: Long = date



    /**
     * A null string read back becomes the text "null" through valueOf, which keeps both fields
     * non-null.
     */
    protected constructor(`in`: Parcel) : this(
        java.lang.String.valueOf(`in`.readString()),
        java.lang.String.valueOf(`in`.readString()),
        `in`.readLong()
    ) {
    }

    /**
     * The write order must match the reads in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeLong(lastModified)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FilesModel> {
        override fun createFromParcel(parcel: Parcel): FilesModel {
            return FilesModel(parcel)
        }

        override fun newArray(size: Int): Array<FilesModel?> {
            return arrayOfNulls(size)
        }
    }
}
