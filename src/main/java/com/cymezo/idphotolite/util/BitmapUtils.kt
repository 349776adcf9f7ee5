/*
 * Holds the photo pipeline's pixel work: decoding with sampling and EXIF orientation, mirroring,
 * downscaling, saving, switching between the two mask forms, and composing the subject onto a
 * gradient backdrop. The mask and compose helpers read whole bitmaps into IntArrays with pixelsOf,
 * change each ARGB value, and build a new mutable ARGB_8888 bitmap with bitmapOf, so their inputs
 * are never changed. compose and composeBackdrop share blend and differ only in how a mask pixel
 * becomes a 0..255 coverage. The two instance methods are reached through the shared instance.
 */
package com.cymezo.idphotolite.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import com.cymezo.idphotolite.bean.photo.Backdrop
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Bitmap work of the photo screens. Masks come in two forms: a mask image is opaque grey, white
 * where the subject is (what the server sends and receives), an alpha mask keeps the subject in its
 * alpha channel (for editing and compose); extractMask and convert turn one into the other.
 */
class BitmapUtils {

    /** A horizontal mirror (left and right swapped), so applying it twice gives the image back. */
    fun rotate(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.preScale(-1f, 1f)
        // A mirror maps each pixel onto exactly one pixel, so no filtering is needed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Scales the bitmap down to fit inside [width] x [height], keeping its aspect ratio; a bitmap
     * that fits already is returned as it is.
     */
    fun compress(width: Int, height: Int, bitmap: Bitmap): Bitmap {
        if (bitmap.width <= width && bitmap.height <= height) return bitmap
        // The smaller ratio makes both sides fit: 4000x3000 into 1000x1000 gives 0.25, so
        // 1000x750.
        val scale = min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        // At least 1, so a very thin bitmap cannot round a side down to 0, which
        // createScaledBitmap rejects.
        val w = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    companion object {
        /**
         * Shared instance for rotate(bitmap) and compress; the class keeps no state.
         */
        val instance = BitmapUtils()

        /**
         * Decodes the file sampled down by a power of two while both sides stay at least
         * [reqWidth] x [reqHeight]; null when the file is no image.
         */
        fun loadBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
            val options = BitmapFactory.Options()
            // The first pass reads only the size and allocates no pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            // decodeFile leaves outWidth at -1 when it cannot read the file, so a missing file or
            // one that is no image returns here.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            var sample = 1
            // Doubles while the next halving still meets both requests. For 4000x3000 asked at
            // 1000x1000: 2 passes (2000x1500), then 4 gives 1000x750, which fails the height, so
            // sample stays 2.
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sample
            return BitmapFactory.decodeFile(path, options)
        }

        /** Decodes the whole file, or sampled as loadBitmap when both sizes are given. */
        fun decodeFile(path: String, reqWidth: Int?, reqHeight: Int?): Bitmap? =
            if (reqWidth != null && reqHeight != null) loadBitmap(path, reqWidth, reqHeight)
            else BitmapFactory.decodeFile(path)

        /** Turns (and mirrors) the bitmap decoded from [path] upright, as the file's EXIF says. */
        fun rotate(path: String, bitmap: Bitmap): Bitmap {
            // EXIF that cannot be read counts as normal, so the bitmap comes back unchanged.
            val orientation = try {
                ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (e: IOException) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val matrix = Matrix()
            // Normal, undefined and unknown values return the input bitmap itself, not a copy.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose is a 90° turn then a mirror, and transverse is a -90° turn then a
                // mirror. postScale applies the mirror after the turn.
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                else -> return bitmap
            }
            // Filtering smooths the resampling. createBitmap sizes the output to the transformed
            // bounds, so width and height swap for quarter turns.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /** Writes the bitmap to [file] (its folder is made); true when it was written. */
        fun saveBitmap(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat): Boolean {
            file.parentFile?.mkdirs()
            // Returns compress's result; use closes the stream even if compress throws. A file
            // that cannot be opened throws instead of returning false.
            return FileOutputStream(file).use { bitmap.compress(format, 100, it) }
        }

        /**
         * The alpha mask of a mask image (ALPHA_8, as AlphaMaker takes it): as opaque as the image
         * is bright (as convert's inverse).
         */
        fun extractMask(maskImage: Bitmap): Bitmap {
            val pixels = pixelsOf(maskImage)
            // Coverage becomes the alpha byte and RGB stays 0: opaque white gives 0xFF000000, and
            // opaque grey with red 0x80 gives 0x80000000.
            for (i in pixels.indices) pixels[i] = coverage(pixels[i]) shl 24
            // extractAlpha keeps only that alpha channel, in a new ALPHA_8 bitmap.
            return bitmapOf(pixels, maskImage.width, maskImage.height).extractAlpha()
        }

        /** An alpha mask as a mask image: opaque grey, as bright as the mask's alpha. */
        fun convert(alphaMask: Bitmap): Bitmap {
            val pixels = pixelsOf(alphaMask)
            for (i in pixels.indices) {
                // Only the alpha byte is read, so ALPHA_8 and ARGB masks both work. Alpha 200
                // gives opaque grey (200, 200, 200).
                val a = Color.alpha(pixels[i])
                pixels[i] = Color.rgb(a, a, a)
            }
            return bitmapOf(pixels, alphaMask.width, alphaMask.height)
        }

        /** The photo's subject, as [alphaMask] covers it, in front of the backdrop. */
        fun compose(origin: Bitmap, alphaMask: Bitmap, backdrop: Backdrop): Bitmap =
            blend(origin, alphaMask, backdrop) { Color.alpha(it) }

        /** As compose, with a mask image (white is the subject) as the server sends it. */
        fun composeBackdrop(background: Bitmap, mask: Bitmap, backdrop: Backdrop): Bitmap =
            blend(background, mask, backdrop, ::coverage)

        /** How much of the subject a mask image's pixel covers: its brightness, 0 where transparent. */
        private fun coverage(pixel: Int): Int = Color.alpha(pixel) * Color.red(pixel) / 255

        /**
         * Blends [photo] over the backdrop (a top-to-bottom gradient from its start to its end
         * colour) by the coverage (0..255) that [coverage] reads from each pixel of the mask, which
         * is first scaled to the photo's size.
         */
        private fun blend(photo: Bitmap, mask: Bitmap, backdrop: Backdrop, coverage: (Int) -> Int): Bitmap {
            val w = photo.width
            val h = photo.height
            // Reuses the mask when its size already matches; otherwise it is resampled with
            // filtering, so each photo pixel has one mask pixel at the same index.
            val sized = if (mask.width == w && mask.height == h) mask else Bitmap.createScaledBitmap(mask, w, h, true)
            val front = pixelsOf(photo)
            val cover = pixelsOf(sized)
            // A missing start colour falls back to white, and a missing end colour to the start,
            // which gives a flat backdrop.
            val start = backdrop.startColor ?: Color.WHITE
            val end = backdrop.endColor ?: start
            for (y in 0 until h) {
                // The end colour's weight grows with y, from 0 on the top row to 255 on the bottom
                // one. With h = 101, row 50 weighs 127, about half. A one-row photo takes the
                // start colour.
                val back = mix(end, start, if (h > 1) y * 255 / (h - 1) else 0)
                for (x in 0 until w) {
                    val i = y * w + x
                    // Coverage 255 keeps the photo pixel and 0 shows the backdrop. The photo's own
                    // alpha is dropped because mix returns opaque colours.
                    front[i] = mix(front[i], back, coverage(cover[i]))
                }
            }
            return bitmapOf(front, w, h)
        }

        /** [a] weighted by [weight]/255 plus [b] by the rest, opaque. */
        private fun mix(a: Int, b: Int, weight: Int): Int {
            // Integer division rounds down: red 255 against red 0 at weight 128 gives 255 * 128 /
            // 255 = 128.
            val rest = 255 - weight
            return Color.rgb(
                (Color.red(a) * weight + Color.red(b) * rest) / 255,
                (Color.green(a) * weight + Color.green(b) * rest) / 255,
                (Color.blue(a) * weight + Color.blue(b) * rest) / 255
            )
        }

        private fun pixelsOf(bitmap: Bitmap): IntArray {
            val pixels = IntArray(bitmap.width * bitmap.height)
            // The stride equals the width, so index y * width + x is pixel (x, y), the order blend
            // relies on.
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return pixels
        }

        /** A mutable bitmap, so that editors can draw on it. */
        private fun bitmapOf(pixels: IntArray, width: Int, height: Int): Bitmap {
            // createBitmap gives a mutable bitmap. setPixels copies the array in, so later changes
            // to pixels do not reach it.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        }
    }
}
