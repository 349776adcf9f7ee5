package com.cymezo.idphotolite.bean.order

import com.cymezo.idphotolite.bean.photo.Backdrop

/**
 * An order of a background change: the result under [aliKey] (with the mask uploaded for it), made
 * from the photo under [originKey], on [backdrops].
 */
class StorageChangeOrder(
    spec_id: Int,
    backdrops: List<Backdrop>,
    val aliKey: String,
    val originKey: String
) : StorageOrder(spec_id, backdrops)
