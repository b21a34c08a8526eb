/*
 * An image view that is drawn through a matrix and supports pinch zoom from 1x to 4x, panning
 * while zoomed, and double-tap zoom in or out. Every touch event first goes to the
 * ScaleGestureDetector and then updates the mode. A first finger stores the current matrix in
 * saved for dragging. A second finger stores both saved and savedScale and the pinch midpoint.
 * Each move rebuilds matrix from saved instead of adding up deltas, and fixTranslation then
 * centres or clamps the image. Every method that changes matrix must also update scale.
 */
package ir.zennerex.jewellery.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

class ZoomableImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    companion object {
        // Touch modes
        const val NONE = 0
        const val DRAG = 1
        const val ZOOM = 2
    }

    /**
     * matrix is the live transform, and saved is the snapshot it is rebuilt from on each gesture
     * step.
     */
    private val matrix = Matrix()
    private val saved = Matrix()
    private var savedScale = 1f
    private var mode = NONE

    private val start = PointF()
    private val mid = PointF()
    /**
     * This is the current zoom relative to the drawable's intrinsic size. fixTranslation
     * multiplies the intrinsic size by it to get the drawn size.
     */
    private var scale = 1f
    private val MIN_ZOOM = 1f
    private val MAX_ZOOM = 4f
    /**
     * Zero means no first tap is pending. It is cleared after a double tap so that a third quick
     * tap starts a new pair.
     */
    private var lastTapTime = 0L

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = detector.scaleFactor
            // The zoom is held between 1x and 4x. Each step starts again from the matrix saved at
            // the second finger-down, which already holds savedScale.
            val target = (scale * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
            scale = target
            matrix.set(saved)
            matrix.postScale(target / savedScale, target / savedScale, mid.x, mid.y)
            imageMatrix = matrix
            fixTranslation()
            return true
        }
    })

    init {
        // MATRIX scale type is needed, or the view ignores imageMatrix.
        scaleType = ImageView.ScaleType.MATRIX
        imageMatrix = matrix
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                saved.set(matrix)
                start.set(event.x, event.y)
                mode = DRAG
                // دابل‌تپ برای زوم/ریست
                val now = System.currentTimeMillis()
                // Example: two downs 200 ms apart at 1x zoom to 2.5x around the second tap; at any
                // higher zoom they reset.
                if (now - lastTapTime < 300) {
                    if (scale > MIN_ZOOM) resetZoom() else zoomTo(2.5f, event.x, event.y)
                    lastTapTime = 0
                    return true
                }
                lastTapTime = now
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                saved.set(matrix); savedScale = scale
                mid.set(midPoint(event))
                mode = ZOOM
            }
            MotionEvent.ACTION_MOVE -> {
                // At 1x a one-finger drag does not move the image.
                if (mode == DRAG && scale > MIN_ZOOM) {
                    matrix.set(saved)
                    val dx = event.x - start.x
                    val dy = event.y - start.y
                    matrix.postTranslate(dx, dy)
                    imageMatrix = matrix
                    fixTranslation()
                } else if (mode == ZOOM) {
                    val newScale = (scale * scaleDetector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
                    scale = newScale
                    matrix.set(saved)
                    matrix.postScale(newScale / savedScale, newScale / savedScale, mid.x, mid.y)
                    imageMatrix = matrix
                    fixTranslation()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Exact equality works because clamping and resetZoom set scale to exactly 1f.
                if (mode == DRAG && scale == MIN_ZOOM) {
                    // لمس را به والد بسپار
                    return false
                }
                mode = NONE
            }
        }
        return true
    }

    private fun zoomTo(target: Float, fx: Float, fy: Float) {
        matrix.set(saved)
        // The factor is applied to saved unchanged. It equals the final zoom because this path
        // runs only when scale is at MIN_ZOOM.
        matrix.postScale(target, target, fx, fy)
        scale = target
        imageMatrix = matrix
        fixTranslation()
    }

    fun resetZoom() {
        // The identity matrix draws the image at its intrinsic size from the top-left corner.
        matrix.reset()
        scale = 1f
        imageMatrix = matrix
    }

    private fun fixTranslation() {
        val values = FloatArray(9)
        matrix.getValues(values)
        val tx = values[Matrix.MTRANS_X]
        val ty = values[Matrix.MTRANS_Y]
        val drawable = drawable ?: return
        val bw = drawable.intrinsicWidth * scale
        val bh = drawable.intrinsicHeight * scale
        var dx = 0f
        var dy = 0f
        // Example: width 1000, bw 600, tx 0 gives dx 200, which centres the image. If the image is
        // wider than the view, tx 50 gives dx -50, so the left edge cannot leave a gap.
        if (bw < width) dx = (width - bw) / 2 - tx
        else {
            if (tx > 0) dx = -tx
            else if (tx + bw < width) dx = width - bw - tx
        }
        if (bh < height) dy = (height - bh) / 2 - ty
        else {
            if (ty > 0) dy = -ty
            else if (ty + bh < height) dy = height - bh - ty
        }
        // Shifts under a tenth of a pixel are skipped.
        if (abs(dx) > 0.1f || abs(dy) > 0.1f) matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private fun midPoint(e: MotionEvent): PointF {
        // Only pointers 0 and 1 are used, so any third finger does not affect the pinch centre.
        val x = (e.getX(0) + e.getX(1)) / 2f
        val y = (e.getY(0) + e.getY(1)) / 2f
        return PointF(x, y)
    }
}
