/*
 * A per-frame Y-axis rotation: applyTransformation interpolates the angle, builds the rotation and
 * depth on a Camera, and writes the resulting matrix into the frame's transformation, shifted so
 * the view turns about the pivot.
 */
package com.cymezo.idphotolite.util

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Turns a view around its vertical (Y) axis from [fromDegrees] to [toDegrees], about the pivot
 * ([centerX], [centerY]). The view is pushed back by up to [depthZ] on the way: towards the end
 * when [reverse], else towards the start.
 */
class Rotate3dAnimation(
    private val fromDegrees: Float,
    private val toDegrees: Float,
    private val centerX: Float,
    private val centerY: Float,
    private val depthZ: Float,
    private val reverse: Boolean
) : Animation() {
    private var camera: Camera? = null

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        // Made here, so applyTransformation does nothing for frames before initialize.
        camera = Camera()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // From 0 to 90 degrees, interpolatedTime 0.5 gives 45.
        val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime
        val camera = camera ?: return
        val matrix = t.matrix
        camera.save()
        if (reverse) {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime)
        } else {
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime))
        }
        camera.rotateY(degrees)
        camera.getMatrix(matrix)
        camera.restore()
        // Moves the pivot to the origin for the camera matrix and back, so the turn is about
        // (centerX, centerY) rather than the view's corner.
        matrix.preTranslate(-centerX, -centerY)
        matrix.postTranslate(centerX, centerY)
    }
}
