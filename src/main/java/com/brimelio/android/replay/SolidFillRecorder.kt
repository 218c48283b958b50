/*
 * Serves as the canvas that paintsSolidFill hands to its CanvasDrawScope, so the background
 * modifiers' draws arrive here as Canvas calls. The recorder keeps two pieces of state: the one
 * colour accepted so far, and a flag that any disqualifying call sets. Only drawRect can keep the
 * result solid. Every other drawing, transform, clip or layer call sets the flag, while save,
 * restore and the Z toggles are ignored. The flag never clears, so one recorder serves one check,
 * read through isSolidFill after all draws finish.
 */
package com.brimelio.android.replay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * A canvas that draws nothing and records whether what was drawn into it is one opaque solid
 * colour covering the whole [width] x [height]. Any other drawing, transform or clip, a rectangle
 * short of the bounds, a translucent or shaded paint, or a second colour makes it not solid.
 */
internal class SolidFillRecorder(width: Int, height: Int) : Canvas {
    /**
     * Held as floats so drawRect can compare its edges directly against the bounds.
     */
    val width = width.toFloat()
    val height = height.toFloat()
    /**
     * The colour of the first covering solid rectangle; later rectangles must match it exactly.
     */
    private var color: Color? = null
    /**
     * Sticky: once set, nothing resets it, and isSolidFill stays false whatever is drawn
     * afterwards.
     */
    private var other = false

    /**
     * A recorder that received no accepted rectangle has a null colour and reports false, so an
     * empty draw is never solid.
     */
    fun isSolidFill(): Boolean = !other && color != null

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        // Overdraw past the edges still counts as covering. For a 100x40 recorder, (0, 0, 100, 40)
        // and (-5, 0, 120, 40) cover, while (0, 0, 99, 40) does not.
        val covers = left <= 0f && top <= 0f && right >= width && bottom >= height
        // Alpha must be exactly 1, so a colour at alpha 0.99 already fails, as does any shader,
        // colour filter or blend mode other than SrcOver.
        val solid = paint.style == PaintingStyle.Fill && paint.shader == null && paint.colorFilter == null &&
            paint.blendMode == BlendMode.SrcOver && paint.color.alpha == 1f
        // Two covering rectangles of the same colour keep the fill solid. A second, different
        // colour sets the flag, even when both are opaque and full size.
        if (covers && solid && (color == null || color == paint.color)) color = paint.color else other = true
    }

    /**
     * Ignored, because paintsSolidFill brackets its draws with save and restore, and these calls
     * alone change no geometry.
     */
    override fun save() {}

    override fun restore() {}

    /**
     * A layer could change how later draws composite, so it disqualifies the fill outright.
     */
    override fun saveLayer(bounds: Rect, paint: Paint) { other = true }

    /**
     * Any transform disqualifies the fill, because drawRect's coordinates would no longer map
     * directly onto the bounds.
     */
    override fun translate(dx: Float, dy: Float) { other = true }

    override fun scale(sx: Float, sy: Float) { other = true }

    override fun rotate(degrees: Float) { other = true }

    override fun skew(sx: Float, sy: Float) { other = true }

    override fun concat(matrix: Matrix) { other = true }

    /**
     * A clip disqualifies the fill even when it equals the full bounds; no clip is inspected.
     */
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) { other = true }

    override fun clipPath(path: Path, clipOp: ClipOp) { other = true }

    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) { other = true }

    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) { other = true }

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { other = true }

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) { other = true }

    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) { other = true }

    override fun drawPath(path: Path, paint: Paint) { other = true }

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) { other = true }

    override fun drawImageRect(image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize, dstOffset: IntOffset, dstSize: IntSize, paint: Paint) { other = true }

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) { other = true }

    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) { other = true }

    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) { other = true }

    /**
     * Z toggles do not affect what is painted, so they leave the state untouched.
     */
    override fun enableZ() {}

    override fun disableZ() {}
}
