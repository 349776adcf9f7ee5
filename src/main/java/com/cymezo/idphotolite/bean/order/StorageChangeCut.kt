package com.cymezo.idphotolite.bean.order

import com.cymezo.idphotolite.bean.photo.PhotoSpec

/** Asks to cut the photo uploaded under [key] to the spec [specId], or to [spec] when it has none. */
data class StorageChangeCut(
    val specId: Int? = null,
    val key: String? = null,
    val spec: PhotoSpec? = null
)
