package com.cymezo.idphotolite.bean.order

import com.cymezo.idphotolite.bean.photo.Backdrop

/** An order of the photo under [key] made to a spec, on the given backdrops. */
open class StorageOrder(
    val spec_id: Int? = null,
    val backdrops: List<Backdrop>? = null,
    val key: String? = null
)
