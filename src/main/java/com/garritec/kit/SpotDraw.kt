/*
 * Draws the glasses' overlay onto a Canvas: text, a centre reticle, a marker or edge arrow for
 * each listed spot, and rows at the top and bottom. Sizes are given in dp and scaled by the
 * density passed in. The Paint objects and the arrow Path are shared and re-set on every call, so
 * each method sets every property it relies on before drawing.
 */
package com.garritec.kit

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

/**
 * 안경 화면에 글씨, 조준표, 표식을 그린다.
 */
class SpotDraw(private val density: Float) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        typeface = Typeface.MONOSPACE
        textAlign = Paint.Align.CENTER
    }
    private val arrow = Path()

    private fun dp(v: Float) = v * density

    /** 글씨 하나. 색은 부르는 쪽이 정한다. */
    fun label(
        c: Canvas, s: String, x: Float, y: Float,
        size: Float, color: Int, bold: Boolean = false,
        align: Paint.Align = Paint.Align.CENTER,
    ) {
        // text is shared, so size, colour, weight and alignment are all set each time rather than
        // left over from the previous call.
        text.textSize = dp(size)
        text.color = color
        text.isFakeBoldText = bold
        text.textAlign = align
        c.drawText(s, x, y, text)
    }

    /**
     * 조준표. [hot] 이면 초점 표식과 같은 색으로 더 크게 그린다.
     */
    fun reticle(c: Canvas, w: Float, h: Float, hot: Boolean) {
        line.color = if (hot) 0xFFFFF0AD.toInt() else 0xFF3F9E68.toInt()
        line.strokeWidth = dp(1.5f)
        // The hot radius is 9 dp, otherwise 6 dp, so at density 2 a hot circle has radius 18 px.
        val r = dp(if (hot) 9f else 6f)
        val cx = w / 2
        val cy = h / 2
        c.drawCircle(cx, cy, r, line)
        // Side ticks run from 1 dp to 5 dp outside the circle on each side. At density 2 with hot
        // set, they span 20 to 28 px from the centre.
        c.drawLine(cx - r - dp(5f), cy, cx - r - dp(1f), cy, line)
        c.drawLine(cx + r + dp(1f), cy, cx + r + dp(5f), cy, line)
    }

    /**
     * 표식. 화면 안에 드는 건 원과 이름으로, 밖에 있는 건 가장자리에서 그쪽을
     * 가리키는 화살표로 그린다.
     */
    fun spots(
        c: Canvas,
        eye: World.Eye,
        list: List<Spots.One>,
        focus: String?,
        name: (Spots.One) -> String,
    ) {
        for (o in list) {
            val d = World.Dir(o.az, o.alt)
            val p = eye.at(d)
            val hot = o.id == focus
            val color = if (hot) 0xFFFFF0AD.toInt() else 0xFF6EF7A0.toInt()
            // A marker is drawn in place only when eye.at gives a point and eye.inside accepts it
            // with a margin of minus 8 dp. Otherwise it falls back to an edge arrow.
            if (p != null && eye.inside(p, -dp(8f))) {
                line.color = color
                line.strokeWidth = dp(if (hot) 2.4f else 1.6f)
                c.drawCircle(p.x, p.y, dp(if (hot) 13f else 8f), line)
                fill.color = color
                c.drawCircle(p.x, p.y, dp(2.2f), fill)
                // The name is cut with Lens.clip to 14 and placed above the circle, 20 dp up when
                // focused and 14 dp up otherwise.
                label(c, Lens.clip(name(o), 14), p.x, p.y - dp(if (hot) 20f else 14f),
                    if (hot) 14f else 11f, color, hot)
            } else {
                // When there is no edge position, nothing is drawn for this spot.
                val e = eye.edge(d, dp(16f)) ?: continue
                fill.color = 0xFF3F9E68.toInt()
                // The arrow is built pointing along +x and turned by e.angle in degrees. save and
                // restore keep the translation and rotation from reaching later drawing.
                c.save(); c.translate(e.x, e.y); c.rotate(e.angle)
                arrow.reset()
                // This makes a triangle with its tip 9 dp ahead and its base 5 dp behind, 12 dp
                // wide.
                arrow.moveTo(dp(9f), 0f)
                arrow.lineTo(-dp(5f), -dp(6f))
                arrow.lineTo(-dp(5f), dp(6f))
                arrow.close()
                c.drawPath(arrow, fill)
                c.restore()
            }
        }
    }

    /** 발밑 줄글 — 맨 아래에서 위로 쌓아 가운데 맞춰 그린다. */
    fun foot(c: Canvas, w: Float, h: Float, rows: List<Pair<String, Int>>, size: Float = 13f) {
        // The first row starts high enough that the last one lands 10 dp above the bottom, with
        // rows 1.45 × size apart. Three rows at size 13 and density 1 give baselines at h − 47.7,
        // h − 28.85 and h − 10.
        var y = h - dp(10f) - (rows.size - 1) * dp(size) * 1.45f
        for ((s, col) in rows) { label(c, s, w / 2, y, size, col); y += dp(size) * 1.45f }
    }

    /** 머리 줄글 한 줄 — 흐린 색이 기본이다. */
    fun head(c: Canvas, w: Float, s: String, color: Int = 0xFF3F9E68.toInt()) =
        label(c, s, w / 2, dp(18f), 12f, color)
}
