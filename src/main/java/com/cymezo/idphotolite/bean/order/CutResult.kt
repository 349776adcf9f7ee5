package com.cymezo.idphotolite.bean.order

/**
 * A photo cut to a spec: image is the cut in Base64, key its key on the server; alikey and
 * originKey are the key of the uploaded photo it was cut from.
 */
data class CutResult(
    val image: String?,
    val key: String?,
    val alikey: String?,
    val originKey: String?
)

/** The server's answer to a cut. */
data class CropCutResult(val result: CutResult)
