package com.cymezo.idphotolite.bean.photo

/** Asks where to upload the mask of the result under [alikey]. */
data class ChangeOssRequest(val alikey: String)

/** Where to PUT an upload, and the key it is known by. */
data class ChangeOssupload(val url: String?, val key: String?)
