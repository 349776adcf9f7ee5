/*
 * The print layout beans of a spec.
 */
package com.cymezo.idphotolite.bean.photo

/** The paper a spec prints on, in mm and pixels, with the places of the photos on it. */
data class PhotoPaper(
    val width: Int,
    val height: Int,
    val widthPixel: Int,
    val heightPixel: Int,
    val slots: List<PhotoPaperSlot>
)

/**
 * x and y place one photo on the paper, and rotate tells how that photo is turned.
 */
data class PhotoPaperSlot(val x: Int, val y: Int, val rotate: Int)
