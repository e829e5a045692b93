/*
 * Canvas view that delegates each draw pass to a caller-supplied lambda, passing the view size and
 * one shared, reused Paint.
 */
package com.garritec.kit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * View that hands a [Canvas], its current width/height and a pre-configured [Paint] to [draw] on every draw pass.
 */
class Sketch(ctx: Context, private val draw: (Canvas, Float, Float, Paint) -> Unit) : View(ctx) {
    /**
     * One Paint is kept and reused across passes, so anything the lambda changes persists until
     * onDraw resets it.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6EF7A0.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 3f
        strokeCap = Paint.Cap.ROUND
        textSize = 28f
    }

    override fun onDraw(c: Canvas) {
        // Reset the pen in case the previous pass changed it
        pen.color = 0xFF6EF7A0.toInt()
        // Only color, style and width are restored, so textSize and strokeCap changes made by the
        // lambda carry over.
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = 3f
        draw(c, width.toFloat(), height.toFloat(), pen)
    }
}
