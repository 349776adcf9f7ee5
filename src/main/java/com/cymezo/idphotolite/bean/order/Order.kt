/*
 * The order bean as the server sends it; it can pass through Intents as JSON by way of
 * jsonCreator.
 */
package com.cymezo.idphotolite.bean.order

import com.cymezo.idphotolite.bean.JsonParcelable
import com.cymezo.idphotolite.bean.jsonCreator
import com.cymezo.idphotolite.bean.photo.Backdrop

/**
 * An order of the user; price is in fen. photo holds the image to show: url, or for a background
 * change back, mask and the backdrops ordered.
 */
data class Order(
    val id: Int,
    val orderId: String?,
    val price: Int,
    val isPaid: Boolean,
    val payType: Int,
    val type: String?,
    val photo: Photo
) : JsonParcelable {

  /**
   * A price of zero or less counts as free: 0 fen gives true and 1 fen gives false.
   */
  val isFree: Boolean
    get() = price <= 0

  data class Photo(
      val url: String?,
      val back: String?,
      val mask: String?,
      val backdrops: ArrayList<Backdrop>
  )

  companion object {
    @JvmField
    val CREATOR = jsonCreator<Order>()
  }
}
