/*
 * The backdrop bean, parcelled as its JSON so it can travel in Intents and inside Order and
 * PhotoSpec.
 */
package com.cymezo.idphotolite.bean.photo

import com.cymezo.idphotolite.bean.JsonParcelable
import com.cymezo.idphotolite.bean.jsonCreator

/** A backdrop colour, as RGB ints: solid when both ends are equal, else a vertical gradient. */
data class Backdrop(
    val startColor: Int?,
    val endColor: Int?,
    val name: String?
) : JsonParcelable {
  companion object {
    @JvmField
    val CREATOR = jsonCreator<Backdrop>()
  }
}
