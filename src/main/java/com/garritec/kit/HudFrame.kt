/*
 * Draws a HUD overlay and keeps it repainting through a self-posting runnable. The runnable fires
 * every 33 ms while anything is animating and once a second otherwise. Size or footer changes run
 * relayout, which measures the dock and reports the top and bottom insets through onInsets only
 * when they differ from the last report. Each tracked TextView gets a band behind its single "▸ "
 * line, eased toward that line on every frame. State setters such as working and hot call kick, so
 * the faster rate starts at once.
 */
package com.garritec.kit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.view.View
import android.widget.TextView
import kotlin.math.abs

/** HUD frame view: top bar, side rails, highlight bands over tracked text views, and the bottom dock. */
class HudFrame(ctx: Context) : View(ctx), Hud.Live {

    /**
     * The dock size depends on scale, so a change runs relayout and may report new insets.
     */
    var scale: Float = 1f
        set(value) { if (field != value) { field = value; relayout(); invalidate() } }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val face = Hud.tech(ctx)
    /**
     * Creation time. The first 900 ms count as the intro: they keep frames fast and drive the
     * opening reveal in onDraw.
     */
    private val t0 = System.currentTimeMillis()


    /**
     * Recomputed from the current width and height on every read.
     */
    private val u get() = Hud.unit(width, height)

    // Called with the (top, bottom) insets whenever they change.
    var onInsets: ((Int, Int) -> Unit)? = null
    /**
     * The pair -1 to -1 never equals a real pair, so the first relayout with a width always
     * reports insets.
     */
    private var lastInsets = -1 to -1

    var head: String = ""
        set(value) { if (field != value) { field = value; invalidate() } }

    var foot: String = ""
        set(value) { if (field != value) { field = value; relayout(); invalidate() } }

    /**
     * top is the drawn position and target the wanted one. NaN in both means no band; a NaN top
     * snaps straight to the target on the next draw.
     */
    private class Band(val textView: TextView) { var top = Float.NaN; var height = 0f; var target = Float.NaN }

    private val bands = mutableListOf<Band>()

    /** Draws a band behind the picked line of [tv]; a view is tracked once. */
    fun track(tv: TextView) { if (bands.none { it.textView === tv }) bands.add(Band(tv)) }

    /**
     * Replaces any pending tick with one posted now, so a state change gets the fast rate without
     * waiting up to a second. Nothing is posted while detached.
     */
    override fun kick() { removeCallbacks(tick); if (isAttachedToWindow) post(tick) }

    var working = false
        set(value) { if (field != value) { field = value; invalidate(); kick() } }

    var hot = false
        set(value) { if (field != value) { field = value; invalidate(); kick() } }

    // True while some band is still sliding toward its target.
    private fun moving() = bands.any { !it.top.isNaN() && !it.target.isNaN() && abs(it.top - it.target) > 0.5f }

    // Whether the next frame should come fast rather than after a second.
    private fun animating(): Boolean {
        // Example: at dt = 16,500, 16,500 % 8000 = 500 is below 1000, so a sweep is running and
        // frames come every 33 ms. At dt = 17,200 the remainder is 1200 and no sweep is running.
        val now = System.currentTimeMillis(); val dt = now - t0
        return dt < 900L || working || Hud.Work.busy || Hud.Work.live(now) >= 0f || hot || Hud.head(head).alert ||
            dt % SWEEP_EVERY < SWEEP_MS || Hud.Touch.busy(now) || moving()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); Hud.Status.update(context, true); Hud.Touch.watch(this); post(tick) }
    /**
     * Removing the pending tick stops the loop from reposting itself on a detached view.
     */
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); relayout() }

    // Repaint loop: refreshes status, redraws, and reschedules itself.
    private val tick = object : Runnable {
        override fun run() {
            Hud.Status.update(context)
            invalidate()
            // 33 ms gives roughly 30 frames per second.
            postDelayed(this, if (animating()) 33L else 1000L)
        }
    }

    private fun dock() = Hud.dock(width.toFloat(), height.toFloat(), u, foot, scale, text)

    private fun relayout() {
        if (width <= 0) return
        // Example: height 1000, contentBottom 900 and u = 2 give a bottom inset of max(100, 28) =
        // 100. The bottom inset never drops below 14 units.
        val pair = Hud.topH(u).toInt() to maxOf((height - dock().contentBottom).toInt(), (14f * u).toInt())
        if (pair != lastInsets) { lastInsets = pair; onInsets?.invoke(pair.first, pair.second) }
    }

    // Offset of the single "▸ " line, only when some line is indented by two spaces; otherwise -1.
    private fun picked(text: String): Int {
        var at = -1; var n = 0; var cap = false
        // Example: "A\n▸ B\n  C" has lines at offsets 0, 2 and 6; the one "▸ " line sits at offset
        // 2 and an indented line exists, so the result is 2. Two "▸ " lines give -1.
        text.split('\n').fold(0) { off, line ->
            if (line.startsWith("▸ ")) { n++; at = off } else if (line.startsWith("  ")) cap = true
            // The +1 counts the newline removed by split, keeping offsets aligned with the
            // original text.
            off + line.length + 1
        }
        return if (n == 1 && cap) at else -1
    }

    private val here = IntArray(2); private val there = IntArray(2)

    private fun drawBands(c: Canvas, u: Float) {
        if (bands.isEmpty()) return
        // This view's own window position, subtracted from each text view's position to get
        // coordinates relative to this view.
        getLocationInWindow(here)
        for (b in bands) {
            val tv = b.textView; val l = tv.layout
            val at = if (tv.isShown && l != null) picked(tv.text.toString()) else -1
            if (at < 0 || l == null) { b.top = Float.NaN; b.target = Float.NaN; continue }
            tv.getLocationInWindow(there)                        // window coordinates, relative to this view
            val left = (there[0] - here[0]) + tv.totalPaddingLeft.toFloat()
            val top = (there[1] - here[1]) + tv.totalPaddingTop.toFloat() + l.getLineBaseline(l.getLineForOffset(at))
            // Example: textSize 40 puts the band 40.8 above the picked line's baseline and makes
            // it 56.8 tall.
            b.target = top - tv.textSize * 1.02f
            b.height = tv.textSize * 1.42f
            // Each frame closes 38% of the gap: a 100 px gap becomes 62, then 38.4. Once the gap
            // is under 0.5 px, moving stops requesting fast frames.
            b.top = if (b.top.isNaN()) b.target else b.top + (b.target - b.top) * 0.38f   // slides toward the target
            // The right edge never goes closer than 12 units to this view's right side.
            val right = minOf(left + tv.width - tv.totalPaddingLeft - tv.totalPaddingRight + 6f * u, width - 12f * u)
            Hud.band(c, RectF(left - 6f * u, b.top, right, b.top + b.height), u, paint, false)
        }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); if (w <= 0f) return
        val u = this.u
        val now = System.currentTimeMillis(); val t = (now - t0).toFloat()
        val clock = now % 3_600_000L / 1000f             // seconds within the hour

        val alarmed = hot || Hud.head(head).alert

        val layout = dock()
        val sweep = (now - t0) % SWEEP_EVERY

        // Reveal argument: linear over the first 800 ms, then the fraction through the current
        // sweep window, and -1 outside both.
        Hud.frameTop(c, w, h, u, head, alarmed, working || Hud.Work.busy, clock, Hud.ease(t / 600f),
            if (t < 800f) t / 800f else if (sweep < SWEEP_MS) sweep / SWEEP_MS.toFloat() else -1f,
            paint, text, face, Hud.Work.live(now))

        Hud.rails(c, w, u, Hud.topH(u), layout.contentBottom, paint)
        // Drawn after the rails and before the dock, so the dock paints over any band that reaches
        // it.
        drawBands(c, u)
        Hud.drawDock(c, w, u, layout, alarmed, clock, Hud.ease((t - 150f) / 500f), paint, text)
    }

    // A sweep of SWEEP_MS runs every SWEEP_EVERY milliseconds.
    companion object { private const val SWEEP_EVERY = 8000L; private const val SWEEP_MS = 1000L }
}
