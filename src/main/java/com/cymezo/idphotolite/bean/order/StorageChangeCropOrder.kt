package com.cymezo.idphotolite.bean.order

import com.cymezo.idphotolite.bean.photo.PhotoSpec

/**
 * An order of a cut photo: by [specId], or by the whole [spec] for a custom one; [rotate] tells
 * that the photo is mirrored.
 */
data class StorageChangeCropOrder(
    val specId: Int? = null,
    val key: String? = null,
    val rotate: Boolean = false,
    val alikey: String? = null,
    val spec: PhotoSpec? = null
)
