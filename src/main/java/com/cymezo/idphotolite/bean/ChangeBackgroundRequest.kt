package com.cymezo.idphotolite.bean

/** Asks for the back and mask images of the photo uploaded under the key [image]. */
data class ChangeBackgroundRequest(val specId: Int, val image: String)
