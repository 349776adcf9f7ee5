/*
 * Shows a crop view over a bitmap held in CropHolder, with the crop box fixed to the aspect ratio
 * of the incoming PhotoSpec. Confirming stores the cropped bitmap and a confirmed flag in the
 * holder before leaving, and leaving always posts result code 99.
 */
package com.cymezo.HuandisePhoto

import android.content.Intent
import android.os.Bundle
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.base.ActionBarActivity
import kotlinx.android.synthetic.main.activity_img_crop.*

class ImgCropActivity : ActionBarActivity() {

    private lateinit var spec: PhotoSpec

    // The result carries the spec only after a confirmed crop; otherwise the result data is null.
    private fun returnSpecAndFinish(){
        var intent: Intent? = null
        if (CropHolder.holder.confirmed == true) {
            intent = getIntent().putExtra("spec", spec)
        }
        setResult(99, intent)
        finish()
    }

    override fun onBackPressed() {
        returnSpecAndFinish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        spec = intent.getParcelableExtra("spec")!!
        val bitmap = CropHolder.holder.getBitmap()
        if (bitmap == null) {
            onBackPressed()
            return
        }

        var cropW: Int
        var cropH: Int
        val finalScale = bitmap.width.toFloat() / bitmap.height
        val targetScale = spec.width.toFloat() / spec.height
        // The box takes the bitmap's full width or full height, whichever fits. For a 1000x800
        // bitmap and a 300x400 spec, 1.25 is not below 0.75, so the box is 600x800.
        if (finalScale < targetScale) {
            cropW = bitmap.width
            cropH = (cropW.toFloat() / targetScale).toInt()
        } else {
            cropH = bitmap.height
            cropW = (cropH.toFloat() * targetScale).toInt()
        }
        cropView.setTarget(cropW, cropH)
        cropView.setImage(bitmap)

    }

    override fun getContentViewId(): Int {
        return R.layout.activity_img_crop
    }

    override fun setAllListener() {
        cancel.setOnClickListener { onBackPressed() }
        confirm.setOnClickListener {
            // The confirmed flag is set before leaving, so returnSpecAndFinish attaches the spec.
            CropHolder.holder.setCroppedBitmap(cropView.croppedImage(CropHolder.holder.getBitmap()!!))
            CropHolder.holder.setConfirmed(true)
            onBackPressed()
        }
    }
}
