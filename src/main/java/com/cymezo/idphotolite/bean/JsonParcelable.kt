/*
 * Parcels a bean as a single JSON string. writeToParcel serialises the whole object with Gson, and
 * jsonCreator reads that string back into the reified class.
 */
package com.cymezo.idphotolite.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A bean that travels in an Intent as its JSON, the same form the server sends it in.
 */
interface JsonParcelable : Parcelable {
  /**
   * No file descriptors are written, so the value is 0.
   */
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(Gson().toJson(this))
  }
}

/** The CREATOR of a [JsonParcelable] bean. */
inline fun <reified T : JsonParcelable> jsonCreator(): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
      // T is reified, so Gson gets the concrete class to rebuild; each call makes its own Gson.
      override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), T::class.java)

      override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
