package com.cymezo.idphotolite.bean

/**
 * The answer to a background change: the keys of the source photo (originKey) and of its result
 * (alikey), and where to fetch the result's images.
 */
data class Urls(
    val originKey: String?,
    val alikey: String?,
    val imageUrls: List<String>?,
    val backUrl: String?,
    val maskUrl: String?
)
