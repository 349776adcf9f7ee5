/*
 * The spec bean, parcelled as JSON, so a whole spec can travel in an Intent. A custom spec, which
 * has no specId, is sent back whole in StorageChangeCut or StorageChangeCropOrder.
 */
package com.cymezo.idphotolite.bean.photo

import com.cymezo.idphotolite.bean.JsonParcelable
import com.cymezo.idphotolite.bean.jsonCreator

/**
 * A size spec of an ID photo. Height comes before width; sizes in mm, pixels, file size limits in
 * bytes. A custom spec has no specId.
 */
data class PhotoSpec(
    val specId: Int?,
    val backdrops: List<Backdrop>,
    val height: Int,
    val width: Int,
    val heightPixel: Int,
    val widthPixel: Int,
    val maxSize: Int?,
    val minSize: Int?,
    val name: String,
    val paper: PhotoPaper?,
    val ratios: List<Double>,
    val printHint: String?,
    val sizeText: String?,
    val ppi: Int,
    val format: String?,
    val count: Int,
    val isHot: Boolean,
    val needCheck: Boolean,
    val price: Int,
    val printPrice: Int,
    val sort: Int,
    val description: String?
) : JsonParcelable {
  companion object {
    /**
     * The static CREATOR that Parcelable looks up; it rebuilds the spec from its JSON, including
     * the nested backdrops and paper.
     */
    @JvmField
    val CREATOR = jsonCreator<PhotoSpec>()
  }
}
