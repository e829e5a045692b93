/*
 * Draws a heads-up overlay onto an Android Canvas. The overlay has a header strip with brackets, a
 * clock and status icons, a centre dial whose look follows a mode, a dock of gesture chips,
 * progress rails, bands, a station chain and a success mark. Each drawing helper takes the
 * caller's Canvas, Paint and TextPaint and changes their shader, style, shadow and path effect as
 * it goes, so each helper resets what it relies on when it starts. Sizes scale by a unit u from
 * unit(). Every colour is the single ink colour at some alpha, through g(). The Status, Touch and
 * Work objects hold process-wide state that the drawing reads; Touch also repaints the views it
 * watches whenever that state changes.
 */
package com.garritec.kit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.garritec.kit.HudText.Gesture
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object Hud {
    /**
     * L1 to L4 are alpha values for g(), from dimmest to opaque, and the helpers use them as a
     * four-step brightness scale.
     */
    const val L1: Int = 55
    const val L2: Int = 120
    const val L3: Int = 215
    const val L4: Int = 255

    /**
     * Chip row height in units; dock() uses it to compute the dock top and drawDock() to paint the
     * rows, so the two stay consistent only while both read this constant.
     */
    private const val DOCK_H = 32f

    /**
     * The one base colour; every colour drawn here except the black cut-outs comes from it through
     * g().
     */
    private val ink: Int
        get() = 0xFF6EF7A0.toInt()

    /**
     * Keeps the RGB bits through the mask and replaces the alpha byte, clamping a first so that,
     * for example, 300 becomes 255 instead of spilling into the high bits; alpha(0xFF112233, 128)
     * gives 0x80112233.
     */
    fun alpha(color: Int, a: Int): Int = (color and 0x00FFFFFF) or ((a.coerceIn(0, 255)) shl 24)

    /**
     * Ink at alpha a, for example g(L2) is ink at 120 of 255.
     */
    fun g(a: Int): Int = alpha(ink, a)

    /**
     * Cached result of tech(), so the resource lookup runs once per process.
     */
    private var techFace: Typeface? = null
    /**
     * Looks the font up by resource name; getIdentifier returns 0 when it is absent and any
     * exception is swallowed, so both cases fall back to sans-serif-medium, and the fallback is
     * cached too.
     */
    fun tech(ctx: Context): Typeface {
        techFace?.let { return it }
        val t = runCatching {
            val id = ctx.resources.getIdentifier("chakra_petch", "font", ctx.packageName)
            if (id != 0) ctx.resources.getFont(id) else null
        }.getOrNull() ?: Typeface.create("sans-serif-medium", Typeface.NORMAL)
        techFace = t
        return t
    }

    val sans: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
    val medium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    val bold: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }
    /**
     * 24-hour hours and minutes, built on first use with the locale current at that moment.
     */
    val clock: SimpleDateFormat by lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    /**
     * Scale relative to a 480 by 360 reference, taking the tighter axis so content fits both ways,
     * and never below 0.6; 960x540 gives min(2.0, 1.5) = 1.5, and 240x180 gives 0.5, raised to
     * 0.6.
     */
    fun unit(w: Int, h: Int): Float = minOf(w / 480f, h / 360f).coerceAtLeast(0.6f)

    // rulers: tick bands at both screen edges
    fun rails(c: Canvas, w: Float, u: Float, top: Float, bottom: Float, p: Paint) {
        // Ticks start 6u below top and repeat every 10u until 4u above bottom, once for the left
        // band and once for the right.
        val pad = 8f * u
        p.shader = null; noGlow(p)
        p.style = Paint.Style.FILL; p.color = g(34)
        for (left in booleanArrayOf(true, false)) {
            var y = top + 6f * u
            var i = 0
            while (y < bottom - 4f * u) {
                // Every fourth tick (i = 0, 4, 8, ...) is major and twice as long.
                val mj = i % 4 == 0
                val len = if (mj) 4f * u else 2f * u
                // Left ticks start at pad + u and grow rightward; right ticks subtract their
                // length so they end at w - pad - u, which keeps both bands flush with their edge.
                val x = if (left) pad + u else w - pad - u - len
                // The tick height has a floor of 1 px, so ticks stay visible at small u.
                c.drawRect(x, y, x + len, y + max(1f, u * 0.8f), p)
                y += 10f * u
                i++
            }
        }
    }

    // side readouts beside the core: time and mic level while listening, else seconds and a link cursor
    fun readouts(
        c: Canvas, cx: Float, cy: Float, r: Float, u: Float, mode: CoreMode,
        seconds: Float, level: Float, t: Float, p: Paint, tp: TextPaint, techFace: Typeface
    ) {
        val listen = mode == CoreMode.LISTEN
        // Horizontal clearance from the dial centre, matching coreExtent(): while listening the
        // spikes reach 1.51r + 10u, otherwise the orbit ring sits at 1.32r; at r = 100 and u = 1 a
        // listening layout gives 161.
        val emb = (if (listen) 1.51f * r else 1.32f * r) + u * (if (listen) 10f else 4f)
        // outerX is the right edge of the left-hand text and outerR the left edge of the
        // right-hand text, each 16u beyond the clearance.
        val outerX = cx - emb - 16f * u
        val outerR = cx + emb + 16f * u
        if (outerX < 50f * u) return // no room (very small layouts): the core stays clean

        // The TextPaint is shared with other helpers and may still carry a glow or gradient from
        // them.
        tp.clearShadowLayer(); tp.shader = null
        tp.typeface = techFace; tp.textSize = 9.5f * u; tp.letterSpacing = 0.2f
        tp.color = g(L2)
        val tag = if (listen) "TIME" else "SEC"
        // The left tag ends exactly at outerX because its measured width is subtracted.
        c.drawText(tag, outerX - tp.measureText(tag), cy - 10f * u, tp)
        c.drawText(if (listen) "MIC" else "LINK", outerR, cy - 10f * u, tp)
        // Tracking is reset because later text drawn with the same TextPaint would otherwise
        // inherit it.
        tp.letterSpacing = 0f

        tp.textSize = 17f * u; tp.color = g(L3)
        // Negative seconds are clamped to zero before formatting.
        val secs = seconds.coerceAtLeast(0f)
        // Listening shows minutes and seconds, for example 75.4 becomes "01:15"; otherwise one
        // decimal, "75.4", using the default locale's separator.
        val main = if (listen) "%02d:%02d".format((secs / 60).toInt(), (secs % 60).toInt())
        else "%.1f".format(secs)
        c.drawText(main, outerX - tp.measureText(main), cy + 9f * u, tp)

        // under-rules on both sides
        p.shader = null; noGlow(p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = g(L1)
        c.drawLine(outerX - 44f * u, cy + 15f * u, outerX, cy + 15f * u, p)
        c.drawLine(outerR, cy + 15f * u, outerR + 44f * u, cy + 15f * u, p)
        p.style = Paint.Style.FILL
        if (listen) {
            // mic level meter: 7 bars, lit to the current level
            val lvl = level.coerceIn(0f, 1f)
            val n = 7
            for (i in 0 until n) {
                // Bar i is lit when lvl * 7 > i, so lvl 0.5 (3.5) lights bars 0 to 3, lvl 0 lights
                // none, and lvl 1 lights all seven.
                val on = lvl * n > i
                // Heights rise from 4u to 13.6u and share a baseline at cy + 10u, so the meter
                // steps upward to the right.
                val h = (4f + i * 1.6f) * u
                p.color = g(if (on) L4 else 65)
                c.drawRect(outerR + i * 5f * u, cy + 10f * u - h, outerR + i * 5f * u + 3f * u, cy + 10f * u, p)
            }
        } else {
            // bright cycling cursor: the dial is alive while you watch.
            val k = (floor(t * 5).toInt()) % 4
            for (i in 0 until 4) {
                p.color = g(if (i == k) L4 else 65)
                c.drawRect(outerR + i * 8f * u, cy + 2f * u, outerR + i * 8f * u + 5f * u, cy + 8f * u, p)
            }
        }
    }

    // ---- header and chip parsing, delegated to HudText ----

    fun head(h: String): HudText.Head = HudText.head(h)
    /**
     * Parsing lives in HudText; these wrappers let drawing callers stay on Hud.
     */
    fun chips(foot: String): List<HudText.Chip> = HudText.chips(foot)
    fun chip(raw: String): HudText.Chip = HudText.chip(raw)

    // ---- hex geometry ----

    fun hex(cx: Float, cy: Float, r: Float, rot: Float = -90f): Path {
        val path = Path()
        for (i in 0 until 6) {
            val a = Math.toRadians(rot + 60.0 * i)
            val x = cx + r * cos(a).toFloat()
            val y = cy + r * sin(a).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        return path
    }

    /**
     * A zero-offset shadow in ink acts as a glow; it stays on the paint until noGlow() clears it,
     * which is why every glow() here is paired with one.
     */
    fun glow(p: Paint, radius: Float, a: Int = 150) = p.setShadowLayer(radius, 0f, 0f, g(a))
    fun noGlow(p: Paint) = p.clearShadowLayer()

    // the logo at a small size: hex outline, solid nucleus, and optional
    // spinning arcs and a level ring.
    fun emblem(c: Canvas, cx: Float, cy: Float, r: Float, p: Paint, spin: Float = -1f, live: Float = -1f) {
        // spin is a fraction of a turn and a negative value turns the arcs off; live is clamped to
        // 0..1 and a negative value turns the level ring off.
        p.shader = null; p.maskFilter = null
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1.2f, r * 0.18f); p.color = g(L4)
        p.strokeJoin = Paint.Join.ROUND
        c.drawPath(hex(cx, cy, r), p)
        p.style = Paint.Style.FILL
        c.drawCircle(cx, cy, r * 0.34f, p)
        if (spin >= 0f) {
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, r * 0.14f); p.color = g(220)
            val rr = r * 1.6f
            val box = RectF(cx - rr, cy - rr, cx + rr, cy + rr)
            // The spin fraction becomes degrees, so spin 0.25 starts the two arcs at 90° and 270°.
            val base = spin * 360f
            // two opposite arcs
            c.drawArc(box, base, 70f, false, p)
            c.drawArc(box, base + 180f, 70f, false, p)
        }
        if (live >= 0f) {
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, r * 0.14f)
            // Level drives both the alpha (90 to 255) and the ring radius (1.45r to 1.8r); live
            // 0.5 gives alpha 172 and radius 1.625r.
            p.color = g((90 + 165 * live.coerceIn(0f, 1f)).toInt())
            c.drawCircle(cx, cy, r * (1.45f + live.coerceIn(0f, 1f) * 0.35f), p)
        }
    }

    /**
     * Draws a battery whose body starts at x and is centred on cy, and returns the width it used:
     * the body plus the nub, 21u.
     */
    private fun battery(c: Canvas, x: Float, cy: Float, u: Float, level: Float, charging: Boolean, color: Int, p: Paint): Float {
        val w = 19f * u; val h = 9f * u
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.1f * u); p.color = color
        // body outline, then the terminal nub
        c.drawRect(x, cy - h / 2, x + w, cy + h / 2, p)
        p.style = Paint.Style.FILL
        val nose = 2f * u
        c.drawRect(x + w, cy - h * 0.22f, x + w + nose, cy + h * 0.22f, p)
        val n = 4
        // ceil means any charge above zero lights at least one segment: 0.26 * 4 = 1.04 becomes 2;
        // values above 1 are capped at 4.
        val filled = ceil(level * n).toInt().coerceIn(0, n)
        // At u = 1 each segment is (19 - 2 - 4.2) / 4 = 3.2 wide, laid out from a 1.5u margin with
        // 1.4u gaps.
        val seg = (w - nose - 4.2f * u) / n
        for (i in 0 until n) {
            p.color = if (i < filled) color else g(30)
            c.drawRect(x + 1.5f * u + i * (seg + 1.4f * u), cy - h / 2 + nose, x + 1.5f * u + i * (seg + 1.4f * u) + seg, cy + h / 2 - nose, p)
        }
        // The bolt is drawn over the segments at full ink and reaches past the body vertically
        // (±0.75h).
        if (charging) {
            p.color = g(L4)
            val bolt = Path().apply {
                moveTo(x + 0.55f * w, cy - 0.75f * h)
                lineTo(x + 0.38f * w, cy + 0.05f * h)
                lineTo(x + 0.52f * w, cy + 0.05f * h)
                lineTo(x + 0.45f * w, cy + 0.75f * h)
                lineTo(x + 0.66f * w, cy - 0.12f * h)
                lineTo(x + 0.52f * w, cy - 0.12f * h)
                close()
            }
            c.drawPath(bolt, p)
        }
        return w + nose
    }

    /**
     * Both arcs span -140° to -40°, which is symmetric about straight up, and are centred 4u below
     * cy; when ok is false a diagonal slash at full ink is drawn across them.
     */
    private fun wifi(c: Canvas, cx: Float, cy: Float, u: Float, ok: Boolean, color: Int, p: Paint) {
        // The paint is left with round caps after this call.
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.3f * u); p.color = color; p.strokeCap = Paint.Cap.ROUND
        val base = cy + 4f * u
        for (rr in floatArrayOf(4f, 7.5f)) {
            val r = rr * u
            c.drawArc(RectF(cx - r, base - r, cx + r, base + r), -140f, 100f, false, p)
        }
        p.style = Paint.Style.FILL; c.drawCircle(cx, base - 0.5f * u, 1.4f * u, p)
        if (!ok) {
            p.style = Paint.Style.STROKE; p.color = g(L4)
            c.drawLine(cx - 6f * u, cy - 5f * u, cx + 6f * u, cy + 5f * u, p)
        }
    }

    /**
     * Draws n right-leaning parallelograms 5.5u apart; unlike the other arguments, h is given in
     * units and multiplied by u inside.
     */
    private fun slashes(c: Canvas, x: Float, cy: Float, u: Float, n: Int, color: Int, p: Paint, h: Float = 9f) {
        p.style = Paint.Style.FILL; p.color = color
        for (i in 0 until n) {
            val x0 = x + i * 5.5f * u
            c.drawPath(Path().apply {
                moveTo(x0 + 3f * u, cy - h / 2 * u); lineTo(x0 + 5.5f * u, cy - h / 2 * u)
                lineTo(x0 + 2.5f * u, cy + h / 2 * u); lineTo(x0, cy + h / 2 * u); close()
            }, p)
        }
    }

    // ---- viewport corner brackets: the lens frame ----

    private fun bracket(c: Canvas, x: Float, y: Float, dx: Float, dy: Float, arm: Float, p: Paint) {
        // Draws an L-shaped corner; the dx and dy signs (±1) choose the directions its arms run
        // from the corner point.
        c.drawLine(x, y, x + dx * arm, y, p); c.drawLine(x, y, x, y + dy * arm, p)
    }

    /**
     * Draws a bracket at each corner of r with arms pointing inward.
     */
    fun corners(c: Canvas, r: RectF, arm: Float, u: Float, color: Int, p: Paint) {
        p.shader = null; p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.4f * u); p.color = color
        p.strokeCap = Paint.Cap.SQUARE
        bracket(c, r.left, r.top, 1f, 1f, arm, p); bracket(c, r.right, r.top, -1f, 1f, arm, p)
        bracket(c, r.left, r.bottom, 1f, -1f, arm, p); bracket(c, r.right, r.bottom, -1f, -1f, arm, p)
    }

    /**
     * Order matters here. The emblem and warning triangle move nameX rightward, the right cluster
     * moves cur leftward, the header text is then fitted between the two, and the bar is placed
     * after the text.
     */
    fun frameTop(
        c: Canvas, w: Float, h: Float, u: Float,
        head: String, alert: Boolean, working: Boolean, t: Float, boot: Float,
        scan: Float, p: Paint, tp: TextPaint, techFace: Typeface, live: Float = -1f
    ) {
        // bar is the y of the upper line of the header bar, and cy is the centre line for the
        // strip contents.
        val pad = 8f * u; val bar = 38f * u; val cy = 21f * u
        val hl = this.head(head)
        // The warning comes from the caller's flag or from the parsed header.
        val warn = alert || hl.alert
        // The pulse runs from 0.55 to 1 as the absolute value of sin(1.2πt), repeating about every
        // 0.83 s.
        val pulse = if (warn) 0.55f + 0.45f * abs(sin(t * PI.toFloat() * 1.2f)) else 1f
        p.shader = null; p.maskFilter = null; noGlow(p)

        // viewport corner brackets, moving out from the centre as boot advances
        val boot0 = 0.4f + 0.6f * boot
        val arm = 14f * u * boot0; val inset = 5f * u
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.SQUARE
        p.strokeWidth = max(1.2f, 1.8f * u)
        p.color = g(if (warn) (L4 * pulse).toInt() else L2)
        // Each edge is interpolated from the screen centre toward the edge minus the inset.
        val top = h / 2 + (inset - h / 2) * boot0
        val bot = h / 2 + (h - inset - h / 2) * boot0
        val lx = w / 2 + (inset - w / 2) * boot0
        val rx = w / 2 + (w - inset - w / 2) * boot0
        bracket(c, lx, top, 1f, 1f, arm, p); bracket(c, rx, top, -1f, 1f, arm, p)
        bracket(c, lx, bot, 1f, -1f, arm, p); bracket(c, rx, bot, -1f, -1f, arm, p)
        // A warning adds a second, shorter bracket set 4u inside the first.
        if (warn) {
            p.strokeWidth = max(1f, 1.2f * u)
            bracket(c, lx + 4f * u, top + 4f * u, 1f, 1f, arm * 0.6f, p)
            bracket(c, rx - 4f * u, top + 4f * u, -1f, 1f, arm * 0.6f, p)
            bracket(c, lx + 4f * u, bot - 4f * u, 1f, -1f, arm * 0.6f, p)
            bracket(c, rx - 4f * u, bot - 4f * u, -1f, -1f, arm * 0.6f, p)
        }
        // the emblem mark at the top corner
        val clockW = 18f * u
        // While working, the emblem arcs complete a turn every 1.2 s; otherwise -1 turns them off.
        emblem(c, pad + 14f * u, cy, 7.5f * u, p, if (working) (t % 1.2f) / 1.2f else -1f, live)
        // nameX is the left edge for content after the emblem and moves right by the warning
        // triangle's width.
        var nameX = pad + 30f * u
        if (warn) {
            p.style = Paint.Style.FILL; p.color = g((L4 * pulse).toInt())
            val warnW = 20f * u
            c.drawPath(Path().apply {
                moveTo(nameX + 7f * u, cy - 7f * u); lineTo(nameX + 14f * u, cy + 6f * u)
                lineTo(nameX, cy + 6f * u); close()
            }, p)
            // A black bar is cut into the triangle as its exclamation stroke.
            p.color = Color.BLACK
            c.drawRect(nameX + 6.2f * u, cy - 2.5f * u, nameX + 7.8f * u, cy + 2f * u, p)
            nameX += warnW
        }

        // right cluster: clock, battery when known, wifi when known
        tp.shader = null; tp.clearShadowLayer()
        tp.typeface = techFace; tp.textSize = clockW; tp.color = g(L3)
        val clockTxt = clock.format(Date())
        // The clock is right-aligned 6u inside the padding.
        val rstart = w - pad - 6f * u - tp.measureText(clockTxt)
        c.drawText(clockTxt, rstart, cy + 5.6f * u, tp)
        // cur is the right boundary still free, and it moves leftward past each icon that gets
        // drawn.
        var cur = rstart - 9f * u
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = g(L1)
        c.drawLine(cur, cy - 7f * u, cur, cy + 7f * u, p); cur -= 7f * u
        // A battery value of -1 means unknown, so no icon is drawn.
        if (Status.battery >= 0f) {
            // Low means under 20% and not charging; a low icon pulses from 0.6 to 1 once a second.
            val low = Status.battery < 0.2f && !Status.charging
            val pulseB = if (low) (0.6f + 0.4f * abs(sin(t * PI.toFloat()))) else 1f
            battery(c, cur - cy, cy, u, Status.battery, Status.charging,
                g(if (low) (L4 * pulseB).toInt() else 160), p)
            cur -= cy + 5f * u
            if (low) { // a low battery also shows its percentage
                tp.typeface = techFace; tp.textSize = 13f * u; tp.color = g(L4)
                // The percentage is truncated, so 0.157 shows as "15%".
                val pct = "${(Status.battery * 100).toInt()}%"
                c.drawText(pct, cur - tp.measureText(pct), cy + 4.5f * u, tp)
                cur -= tp.measureText(pct) + 4f * u
            }
            cur -= 4f * u
        }
        // A null network state draws nothing; true or false draws the icon, crossed when false.
        Status.net?.let { ok -> wifi(c, cur - 6f * u, cy, u, ok, g(160), p); cur -= 16f * u }

        tp.typeface = medium; tp.textSize = 17f * u; tp.color = g(L4)
        // The header text is ellipsized to the space between nameX and cur, less 60u for the slash
        // ladder, with a 10 px floor so the width passed in is never negative.
        val label = TextUtils.ellipsize(
            hl.text, tp,
            max(10f, cur - nameX - 60f * u),
            TextUtils.TruncateAt.END
        ).toString()
        tp.setShadowLayer(6f * u, 0f, 0f, g(90)) // soft glow under the header text
        c.drawText(label, nameX, cy + 6f * u, tp)
        tp.clearShadowLayer()
        // The width is measured after ellipsizing, so the slashes follow the text actually drawn.
        val labelEnd = nameX + tp.measureText(label)

        // slash ladder after the header text
        slashes(c, labelEnd + 12f * u, cy, u, 4, g(if (warn) (L4 * pulse).toInt() else 65), p)

        // The bar steps down at least 44u after the text, clamped to between 36% and 60% of the
        // width; w = 480 with labelEnd 100 gives max(144, 172.8) = 172.8, which is under 288.
        val chainStart = min(max(labelEnd + 44f * u, w * 0.36f), w * 0.6f)
        val chainEnd = w - pad
        // The bar runs level at y = bar, drops 7u at 45°, then runs level to the right edge.
        val q = Path().apply {
            moveTo(pad, bar)
            lineTo(chainStart, bar)
            lineTo(chainStart + 7f * u, bar + 7f * u)
            lineTo(chainEnd, bar + 7f * u)
        }
        // Clipping from the left reveals the bar as boot goes from 0 to 1; save and restore limit
        // the clip to the bar and its ticks.
        val reveal = boot.coerceIn(0f, 1f)
        c.save()
        c.clipRect(0f, 0f, pad + (w - 2 * pad) * reveal, h)
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.2f * u); p.color = g(L2)
        c.drawPath(q, p)
        // ticks under the bar, every fifth one longer
        p.style = Paint.Style.FILL; p.color = g(L1)
        // Ticks start clockW after the step and repeat every pad, with every fifth one twice as
        // long.
        val trailFrom = chainStart + clockW
        val limit = chainEnd - 2f * u
        var k = 0; var tx = trailFrom
        while (tx < limit) {
            val th = if (k % 5 == 0) 4f * u else 2f * u
            c.drawRect(tx, bar + 9f * u, tx + max(1f, u), bar + 9f * u + th, p)
            tx += pad; k++
        }
        c.restore()

        // scan highlight travelling along the bar
        if (scan in 0f..1f) {
            val x = pad + (w - 2 * pad) * scan
            // y follows the same bar as the path, including the diagonal step, so the gradient
            // centre sits on the line.
            val y = if (x < chainStart) bar else if (x < chainStart + 7f * u) bar + (x - chainStart) else bar + 7f * u
            // The gradient fades to transparent 40u from the scan point, so stroking the whole
            // path lights only the part near it.
            p.shader = RadialGradient(x, y, 40f * u, intArrayOf(g(L4), g(0)), null, Shader.TileMode.CLAMP)
            p.style = Paint.Style.STROKE; p.strokeWidth = max(2f, 2.4f * u)
            c.drawPath(q, p); p.shader = null
        }

        // While working, a glowing 36u segment runs along the lower bar from trailFrom, once every
        // 1.6 s.
        if (working) {
            val lp = (t % 1.6f) / 1.6f
            val seg = 36f * u
            val span = chainEnd - chainStart - 60f * u
            val lx = trailFrom + span * lp
            p.style = Paint.Style.FILL; p.color = g(L4)
            glow(p, 6f * u)
            c.drawRect(lx, bar + 6f * u, lx + seg, bar + 8.2f * u, p)
            noGlow(p)
        }
    }

    /**
     * Fixed height in units that the header region takes; callers use it to place content below
     * the strip.
     */
    fun topH(u: Float): Float = 58f * u

    // ---- dock chips ----

    class Dock(val rows: List<DockRow>, val fs: Float, val top: Float, private val u: Float) {
        val contentBottom: Float get() = top - 10f * u
    }
    /**
     * Each pair is a chip and the width it was measured at, which drawDock() uses for layout and
     * ellipsizing.
     */
    class DockRow(val chips: List<Pair<HudText.Chip, Float>>)

    /**
     * Wraps chips greedily into at most two rows; once the second row is full, the remaining chips
     * are dropped. For example, with maxW 300 and three 120-wide chips, 120 + 8 + 120 = 248 fits,
     * but 376 does not, so the third chip starts row two.
     */
    private fun rowsFor(list: List<HudText.Chip>, maxW: Float, u: Float, fs: Float, tp: TextPaint): List<DockRow> {
        tp.textSize = fs
        val pad = 8f * u
        val rows = mutableListOf<MutableList<Pair<HudText.Chip, Float>>>(mutableListOf())
        var rowW = 0f
        for (ch in list) {
            // The typeface matches what drawDock() uses for each kind of chip, so measured widths
            // agree with the drawn text.
            tp.typeface = if (ch.g == Gesture.NONE) sans else medium
            // Plain chips get their text width plus 18u; gesture chips add the 0.95fs glyph and
            // 30u of margins. Both are capped at maxW so a single long chip still fits, and its
            // label is ellipsized when drawn.
            val w = (if (ch.g == Gesture.NONE) tp.measureText(ch.label) + 18f * u
                     else tp.measureText(ch.label) + 0.95f * fs + 30f * u).coerceAtMost(maxW)
            // A new row starts only when the current row is non-empty, so every row's first chip
            // is placed even at the cap.
            if (rows.last().isNotEmpty() && rowW + pad + w > maxW) {
                if (rows.size >= 2) break
                rows.add(mutableListOf()); rowW = 0f
            }
            if (rows.last().isNotEmpty()) rowW += pad
            rows.last().add(ch to w); rowW += w
        }
        /**
         * Empty rows are dropped, so an empty chip list yields no rows.
         */
        return rows.filter { it.isNotEmpty() }.map { DockRow(it) }
    }

    /**
     * The font is 16.5u times the caller's scale, with the scale capped at 1.15. If that wraps, a
     * pass at 88% is tried and kept only if it fits on one row. At u = 1, two rows give 32 + 32 +
     * 6 = 70 high, so top is h - 82.
     */
    fun dock(w: Float, h: Float, u: Float, foot: String, scale: Float, tp: TextPaint): Dock {
        val list = chips(foot)
        // With no chips, the font size is 0 and top is h - 4u, so contentBottom is h - 14u.
        if (list.isEmpty()) return Dock(emptyList(), 0f, h - 4f * u, u)
        val pad = 8f * u
        // Chips leave pad + 20u on each side, where drawDock() puts the slash ornaments.
        val maxW = w - 2 * (pad + 20f * u)
        var fs = 16.5f * u * minOf(scale, 1.15f)
        var rows = rowsFor(list, maxW, u, fs, tp)
        if (rows.size > 1) { val f2 = fs * 0.88f; val r2 = rowsFor(list, maxW, u, f2, tp); if (r2.size == 1) { rows = r2; fs = f2 } }
        val rowH = DOCK_H * u
        val gap = 6f * u
        val totalH = rows.size * rowH + (rows.size - 1) * gap
        val endGap = 12f * u // margin below the chips
        val top = h - endGap - totalH
        return Dock(rows, fs, top, u)
    }

    /**
     * Paints a Dock from dock(); w should match the width given to dock(), because rows are
     * centred on it and the chip widths came from that measurement.
     */
    fun drawDock(c: Canvas, w: Float, u: Float, d: Dock, alert: Boolean, t: Float, boot: Float, p: Paint, tp: TextPaint) {
        if (d.rows.isEmpty()) return
        // One timestamp serves the whole frame, so the hold and flash values agree.
        val now = System.currentTimeMillis()
        val pad = 8f * u
        val rowH = DOCK_H * u
        val gap = 6f * u
        // The alert pulse runs from 0.6 to 1 at the same rate as the header warning.
        val pulse = if (alert) 0.6f + 0.4f * abs(sin(t * PI.toFloat() * 1.2f)) else 1f
        // boot reveal: the dock climbs up from below
        var yTop = d.top + (1f - boot.coerceIn(0f, 1f)) * 14f * u
        p.shader = null; noGlow(p)
        // only the first gesture chip of the whole dock is highlighted
        var firstChip = true
        for ((ri, row) in d.rows.withIndex()) {
            val n = row.chips.size
            // Row width is the sum of chip widths plus the gaps, so starting x at half the
            // leftover space centres the row.
            val total = row.chips.sumOf { it.second.toDouble() }.toFloat() + (n - 1) * pad
            var x = (w - total) / 2f
            val y = yTop + rowH / 2f
            if (ri == d.rows.size - 1) {
                // rules and slashes either side of the bottom row
                p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, u); p.color = g(L1)
                c.drawLine(pad + 4f * u, y, x - 7f * u, y, p)
                c.drawLine(x + total + 7f * u, y, w - pad - 4f * u, y, p)
                slashes(c, pad + 6f * u, y, u, 3, g(75), p, 8f)
                slashes(c, w - pad - 20f * u, y, u, 3, g(75), p, 8f)
            }
            for ((chip, cw) in row.chips) {
                // Chips with no gesture are plain labels; they skip the outline and do not take
                // the first-chip highlight.
                val plain = chip.g == Gesture.NONE
                if (plain) {
                    // a plain label chip: small diamond marker and text
                    p.style = Paint.Style.FILL; p.color = g(140)
                    c.drawPath(Path().apply {
                        moveTo(x + 4f * u, y - 3.5f * u); lineTo(x + 7.5f * u, y)
                        lineTo(x + 4f * u, y + 3.5f * u); lineTo(x + 0.5f * u, y); close()
                    }, p)
                    tp.typeface = sans; tp.textSize = d.fs; tp.color = g(180)
                    c.drawText(
                        TextUtils.ellipsize(chip.label, tp, cw - 14f * u, TextUtils.TruncateAt.END).toString(),
                        x + 14f * u, y + d.fs * 0.36f, tp
                    )
                    x += cw + pad
                    continue
                }
                // chevron-ended chip outline
                val skew = 7f * u
                // The outline is a hexagon with pointed ends: the top and bottom edges are inset
                // by skew, and the points sit at mid-height.
                val q = Path().apply {
                    moveTo(x + skew, yTop); lineTo(x + cw - skew, yTop); lineTo(x + cw, y)
                    lineTo(x + cw - skew, yTop + rowH); lineTo(x + skew, yTop + rowH); lineTo(x, y); close()
                }
                // hold progress: a fill sweeping across the chip with a bright edge
                val hp = if (chip.g == Gesture.HOLD) Touch.hold(now) else 0f
                if (hp > 0f) {
                    // Clipping to the outline keeps the fill and its bright edge inside the
                    // chevron ends; restore drops the clip.
                    c.save(); c.clipPath(q)
                    p.style = Paint.Style.FILL; p.color = g(L1)
                    c.drawRect(x, yTop, x + cw * hp, yTop + rowH, p)
                    p.color = g(L4); glow(p, pad)
                    c.drawRect(x + cw * hp - 1.5f * u, yTop, x + cw * hp + 1.5f * u, yTop + rowH, p)
                    noGlow(p)
                    c.restore()
                }
                // The flash starts at 1 when a gesture fires and falls linearly to 0 over 380 ms.
                val fl = Touch.flash(chip.g, now)
                if (fl > 0f) {
                    p.style = Paint.Style.FILL; p.color = g((90 * fl).toInt())
                    c.drawPath(q, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2f * u; p.color = g(L4)
                    glow(p, 14f * u * fl, 230); c.drawPath(q, p); noGlow(p)
                }
                // the first gesture chip is highlighted and pulses on alert
                if (firstChip) {
                    p.style = Paint.Style.FILL; p.color = g((30 * pulse).toInt())
                    c.drawPath(q, p)
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = max(1.2f, 1.6f * u); p.color = g((L4 * pulse).toInt())
                    glow(p, pad, (140 * pulse).toInt()); c.drawPath(q, p); noGlow(p)
                } else {
                    p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.2f * u); p.color = g(L2)
                    c.drawPath(q, p)
                }
                // gesture glyph, divider and label
                val gsz = d.fs * 0.95f
                val icx = x + skew + 5f * u + gsz / 2f
                glyph(c, chip.g, icx, y, gsz, g(if (firstChip) 255 else 190), p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1f
                p.color = g(if (firstChip) 140 else L1)
                val tx = icx + gsz / 2f + 6f * u
                c.drawLine(tx, y - 0.45f * gsz, tx, y + 0.45f * gsz, p)
                tp.typeface = medium; tp.textSize = d.fs; tp.color = g(if (firstChip) 255 else 190)
                // The label gets the chip width minus the glyph and 30u of margins, never less
                // than 4 px.
                c.drawText(
                    TextUtils.ellipsize(chip.label, tp, max(4f, cw - (gsz + 30f * u)), TextUtils.TruncateAt.END).toString(),
                    tx + 6f * u, y + d.fs * 0.36f, tp
                )
                x += cw + pad
                firstChip = false
            }
            yTop += rowH + gap
        }
    }

    // ---- the vector glyph for each gesture ----

    fun glyph(c: Canvas, g: Gesture, cx: Float, cy: Float, s: Float, color: Int, p: Paint) {
        // s is the glyph's box size and r half of it; gestures without a branch below draw
        // nothing. The paint is left with round caps and joins.
        val r = s / 2f
        p.shader = null; p.maskFilter = null
        p.color = color; p.strokeWidth = max(1.2f, s * 0.11f)
        p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        when (g) {
            Gesture.TAP -> {
                p.style = Paint.Style.STROKE; c.drawCircle(cx, cy, r * 0.82f, p)
                p.style = Paint.Style.FILL; c.drawCircle(cx, cy, r * 0.36f, p)
            }
            Gesture.HOLD -> {
                p.style = Paint.Style.FILL; c.drawCircle(cx, cy, r * 0.28f, p)
                p.style = Paint.Style.STROKE; c.drawCircle(cx, cy, r * 0.6f, p)
                val rr = r * 0.95f
                c.drawArc(RectF(cx - rr, cy - rr, cx + rr, cy + rr), -90f, 270f, false, p)
            }
            // FWD is two chevrons pointing right; PREV is the same pair mirrored to point left.
            Gesture.FWD -> { chev(p, c, r, cy, cx - r * 0.3f, 1f); chev(p, c, r, cy, cx + r * 0.35f, 1f) }
            Gesture.PREV -> { chev(p, c, r, cy, cx + r * 0.3f, -1f); chev(p, c, r, cy, cx - r * 0.35f, -1f) }
            // SWIPE places chevrons pointing outward on both sides of a centre dot.
            Gesture.SWIPE -> {
                val gap = r * 0.55f
                chev(p, c, r, cy, cx - gap, -1f); chev(p, c, r, cy, cx + gap, 1f)
                p.style = Paint.Style.FILL; c.drawCircle(cx, cy, r * 0.16f, p) // two chevrons + HUD dot
            }
            // BACK is a hooked path: up from the lower right, curving over, then left, with an
            // arrowhead at the left end.
            Gesture.BACK -> {
                p.style = Paint.Style.STROKE
                c.drawPath(Path().apply {
                    moveTo(cx + r * 0.75f, cy + r * 0.55f); lineTo(cx + r * 0.75f, cy)
                    quadTo(cx + r * 0.75f, cy - r * 0.45f, cx + r * 0.25f, cy - r * 0.45f)
                    lineTo(cx - r * 0.75f, cy - r * 0.45f)
                }, p)
                c.drawPath(Path().apply {
                    moveTo(cx - r * 0.4f, cy - r * 0.85f); lineTo(cx - r * 0.8f, cy - r * 0.45f)
                    lineTo(cx - r * 0.4f, cy - r * 0.05f)
                }, p)
            }
            // NOD is a head circle with up and down carets; SHAKE uses left and right carets
            // instead.
            Gesture.NOD -> {
                p.style = Paint.Style.STROKE; c.drawCircle(cx, cy, r * 0.32f, p)
                c.drawPath(Path().apply {
                    moveTo(cx - r * 0.45f, cy - r * 0.55f); lineTo(cx, cy - r * 0.9f); lineTo(cx + r * 0.45f, cy - r * 0.55f)
                }, p)
                c.drawPath(Path().apply {
                    moveTo(cx - r * 0.45f, cy + r * 0.55f); lineTo(cx, cy + r * 0.9f); lineTo(cx + r * 0.45f, cy + r * 0.55f)
                }, p)
            }
            Gesture.SHAKE -> {
                p.style = Paint.Style.STROKE; c.drawCircle(cx, cy, r * 0.32f, p)
                c.drawPath(Path().apply {
                    moveTo(cx - r * 0.55f, cy - r * 0.45f); lineTo(cx - r * 0.9f, cy); lineTo(cx - r * 0.55f, cy + r * 0.45f)
                }, p)
                c.drawPath(Path().apply {
                    moveTo(cx + r * 0.55f, cy - r * 0.45f); lineTo(cx + r * 0.9f, cy); lineTo(cx + r * 0.55f, cy + r * 0.45f)
                }, p)
            }
            else -> {}
        }
    }

    /**
     * dir +1 puts the chevron's tip to the right of x, and -1 to the left; its arms reach half of
     * size above and below cy.
     */
    private fun chev(p: Paint, c: Canvas, size: Float, cy: Float, x: Float, dir: Float) {
        p.style = Paint.Style.STROKE
        c.drawPath(Path().apply {
            moveTo(x - dir * size * 0.28f, cy - size * 0.5f)
            lineTo(x + dir * size * 0.22f, cy)
            lineTo(x - dir * size * 0.28f, cy + size * 0.5f)
        }, p)
    }

    // ---- the core dial: the mode at a glance ----

    enum class CoreMode { IDLE, LISTEN, THINK }

    /**
     * Draws the dial from the outside in: the orbit ring, then the rim with lugs and ticks, the
     * sweep arcs, six inner segments, the nucleus hex with its mode glyph, and finally the
     * listening spikes or the thinking ring. Paint state is reset at entry and the cap is left
     * BUTT.
     */
    fun core(
        c: Canvas, cx: Float, cy: Float, r: Float, u: Float,
        mode: CoreMode, t: Float, level: Float, p: Paint
    ) {
        p.shader = null; p.maskFilter = null; noGlow(p)
        p.pathEffect = null; p.strokeCap = Paint.Cap.BUTT
        val breathe = 0.5f + 0.5f * sin(t * 2f * PI.toFloat() / 3.6f) // ~3.6s
        // The level is clamped to 0..1 once, and the segments and spikes both use it.
        val lvl = level.coerceIn(0f, 1f)

        // ---- outer orbit ring (not while listening) ----
        if (mode != CoreMode.LISTEN) {
            // dashed orbit ring at 1.32 r
            val orbit = 1.32f * r
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1f * u); p.color = g(40)
            p.pathEffect = DashPathEffect(floatArrayOf(2f * u, 4f * u), 0f)
            c.drawCircle(cx, cy, orbit, p); p.pathEffect = null
            if (mode == CoreMode.IDLE) {
                // IDLE: a rotating sweep with a fading tail, led by a short radial hand
                val pos = (t * 360f / 4.5f) % 360f
                // The gradient is transparent for most of the circle and fades in to alpha 46 near
                // 359°. Rotated by pos, it puts the bright edge just behind the hand, with the
                // tail trailing about 50° back.
                val tail = SweepGradient(
                    cx, cy,
                    intArrayOf(g(0), g(0), g(46), g(0)),
                    floatArrayOf(0f, 0.86f, 0.995f, 1f)
                )
                val m = Matrix().apply { setRotate(pos, cx, cy) }
                tail.setLocalMatrix(m)
                p.style = Paint.Style.FILL; p.shader = tail
                c.drawCircle(cx, cy, orbit, p); p.shader = null
                // the hand at the head of the sweep
                val a2 = Math.toRadians(pos.toDouble())
                val hx = cx + orbit * cos(a2).toFloat()
                val hy = cy + orbit * sin(a2).toFloat()
                p.style = Paint.Style.STROKE; p.color = g(150)
                c.drawLine(cx + r * 1.02f * cos(a2).toFloat(), cy + r * 1.02f * sin(a2).toFloat(), hx, hy, p)
            } else {
                // THINK: three glowing dots orbit the ring
                p.style = Paint.Style.FILL; p.color = g(L4); glow(p, 6f * u)
                for (k in 0 until 3) {
                    // The three dots are 120° apart and move at 2.2 rad/s.
                    val a = t * 2.2f + k * (2f * PI.toFloat() / 3f)
                    c.drawCircle(cx + orbit * cos(a), cy + orbit * sin(a), 2.2f * u, p)
                }
                noGlow(p)
            }
        }

        // the rim, four lugs and 60 ticks
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.2f * u); p.color = g(L2)
        c.drawCircle(cx, cy, r, p)
        val lug = if (mode == CoreMode.LISTEN) 3f * u else 8f * u // shorter lugs while listening
        p.color = g(L3); p.strokeWidth = max(1f, 1.4f * u)
        for (i in 0 until 4) {
            // Lugs sit at 0°, 90°, 180° and 270° and run from 5u inside the rim to lug beyond it.
            val a = i * PI.toFloat() / 2f
            c.drawLine(
                cx + cos(a) * (r - 5f * u), cy + sin(a) * (r - 5f * u),
                cx + cos(a) * (r + lug), cy + sin(a) * (r + lug), p
            )
        }
        p.strokeWidth = max(1f, 0.9f * u)
        // Sixty ticks, 6° apart, are drawn inward from 0.86r, with every fifth one longer and
        // brighter.
        for (i in 0 until 60) {
            val a = i * PI.toFloat() / 30f
            val major = i % 5 == 0
            p.color = g(if (major) L2 else L1)
            val len = if (major) 5f * u else 2.5f * u
            c.drawLine(
                cx + cos(a) * (r * 0.86f), cy + sin(a) * (r * 0.86f),
                cx + cos(a) * (r * 0.86f - len), cy + sin(a) * (r * 0.86f - len), p
            )
        }

        // ---- the sweep: rates are turns per second ----
        val sweepRate = when (mode) { CoreMode.IDLE -> 0.08f; CoreMode.LISTEN -> 0.35f; CoreMode.THINK -> 1.1f }
        // Degrees grow without bound, for example THINK at t = 2 gives 792°; drawArc accepts
        // angles beyond 360.
        val sweepDeg = 360f * (sweepRate * t)
        p.color = g(L4); p.strokeWidth = max(1.6f, 2.6f * u)
        glow(p, 6f * u, 140)
        // two opposite 49° arcs just outside the rim
        val armR = r + 5f * u
        val box = RectF(cx - armR, cy - armR, cx + armR, cy + armR)
        c.drawArc(box, sweepDeg, 49f, false, p)
        c.drawArc(box, sweepDeg + 180f, 49f, false, p)
        noGlow(p)

        // ---- inner dial: six segments ----
        val ringOut = 0.68f * r
        val ringIn = 0.48f * r
        val rect1 = RectF(cx - ringOut, cy - ringOut, cx + ringOut, cy + ringOut)
        val rect2 = RectF(cx - ringIn, cy - ringIn, cx + ringIn, cy + ringIn)
        // THINK spins the inner dial counter-clockwise
        val rot = if (mode == CoreMode.THINK) -(t * 1.6f) * (180f / PI.toFloat()) else 0f
        for (i in 0 until 6) {
            // The 6° offset centres each 48° segment in its 60° cell, with 6° of gap on both
            // sides.
            val start = -90f + i * 60f + 6f + rot
            val bright = when (mode) {
                CoreMode.IDLE -> 0.35f + 0.35f * breathe
                CoreMode.THINK -> if ((floor(t * 6).toInt()) % 6 == i) 1f else 0.3f // one lit segment chases around
                // While listening, segment brightness follows the mic level, from 0.45 to 1.
                CoreMode.LISTEN -> 0.45f + 0.55f * lvl
            }
            // each segment spans 48° of its 60° cell, leaving a gap
            p.style = Paint.Style.FILL; p.color = g((60 * bright).toInt())
            c.drawPath(Path().apply {
                // The outer arc runs forward and the inner arc backward, so close() yields an
                // annular segment; forceMoveTo starts a fresh contour.
                arcTo(rect1, start, 48f, true)
                arcTo(rect2, start + 48f, -48f)
                close()
            }, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.1f * u)
            p.color = g((120 + 100 * bright).toInt())
            c.drawPath(Path().apply {
                arcTo(rect1, start, 48f, true)
                arcTo(rect2, start + 48f, -48f)
                close()
            }, p)
        }

        // nucleus hex, then the mode's instrument in it
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1.2f, 1.8f * u); p.color = g(L4)
        // The nucleus hex is 0.32r across; the mode glyph below is sized in fractions of that
        // radius.
        glow(p, 8f * u, 170); c.drawPath(hex(cx, cy, 0.32f * r), p); noGlow(p)
        p.color = g(L4)
        when (mode) {
            CoreMode.IDLE -> {
                p.style = Paint.Style.FILL
                // The idle dot breathes between 0.085r and 0.115r in radius.
                c.drawCircle(cx, cy, r * 0.1f * (0.85f + 0.3f * breathe), p)
            }
            CoreMode.THINK -> {
                // orbiting triangle
                val path = Path()
                for (i in 0 until 3) {
                    val a = t * 3f + i * 2f * PI.toFloat() / 3f
                    val x = cx + 0.16f * r * cos(a); val y = cy + 0.16f * r * sin(a)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                p.style = Paint.Style.STROKE; p.strokeWidth = max(1.2f, 1.6f * u)
                c.drawPath(path, p)
            }
            CoreMode.LISTEN -> {
                // microphone glyph
                p.style = Paint.Style.FILL
                // The mic body, cradle arc and stem are all scaled from the nucleus radius 0.32r.
                val mw = 0.2f * (0.32f * r)
                c.drawRoundRect(RectF(cx - mw, cy - 0.55f * (0.32f * r), cx + mw, cy + 0.15f * (0.32f * r)), mw, mw, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = max(1.2f, 1.6f * u); p.strokeCap = Paint.Cap.ROUND
                c.drawArc(RectF(cx - 0.38f * (0.32f * r), cy - 0.48f * (0.32f * r), cx + 0.38f * (0.32f * r), cy + 0.28f * (0.32f * r)), 18f, 144f, false, p)
                c.drawLine(cx, cy + 0.3f * (0.32f * r), cx, cy + 0.52f * (0.32f * r), p)
            }
        }

        // listening: radial spikes scaled by the mic level and a moving shape
        if (mode == CoreMode.LISTEN) {
            p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = max(1f, 1.5f * u)
            // 72 spikes, 5° apart, start 10u outside the rim.
            val R = r + 10f * u
            val N = 72
            for (i in 0 until N) {
                val fi = i.toFloat()
                // two drifting sine beats multiplied together shape the spikes
                val shape = 0.5f * sin(fi * 0.47f + 9f * t) * sin(fi * 0.19f - 5f * t) + 0.5f
                p.color = g((110 + 145 * shape).toInt())
                val a = fi * 2f * PI.toFloat() / N
                // Length is (0.09 + 0.42 * lvl * shape²) * r, so silence gives 0.09r everywhere
                // and lvl 1 with shape 1 gives 0.51r, reaching 1.51r + 10u, which is the listening
                // extent in coreExtent().
                val len = (0.05f + 0.42f * lvl * shape * shape + 0.04f) * r
                c.drawLine(
                    cx + cos(a) * R, cy + sin(a) * R,
                    cx + cos(a) * (R + len), cy + sin(a) * (R + len), p
                )
            }
        }
        // thinking: a moving dashed ring inside the dial
        if (mode == CoreMode.THINK) {
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.2f * u); p.color = g(160)
            val o = 0.78f * r
            // The dash phase shrinks with t, so the dashes travel around the ring.
            p.pathEffect = DashPathEffect(floatArrayOf(3f * u, 5f * u), -t * 40f * u)
            c.drawCircle(cx, cy, o, p); p.pathEffect = null
        }
        p.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Gives the outermost radius the dial can reach, which callers use to keep clear of it;
     * readouts() uses the same 1.51r + 10u figure for listening.
     */
    fun coreExtent(r: Float, u: Float, mode: CoreMode): Float =
        if (mode == CoreMode.LISTEN) 1.51f * r + 10f * u   // waveform
        else 1.32f * r + 3f * u                            // orbiting dot

    // small caption text (tracked, tech face), optionally centred on x
    fun kicker(c: Canvas, x: Float, y: Float, text: String, u: Float, center: Boolean, tp: TextPaint, techFace: Typeface) {
        // Shadow and shader are cleared because the shared TextPaint may carry them from an
        // earlier helper.
        tp.clearShadowLayer(); tp.shader = null
        tp.typeface = techFace; tp.textSize = 13f * u; tp.letterSpacing = 0.25f
        tp.color = g(150)
        val wCap = tp.measureText(text)
        c.drawText(text, if (center) x - wCap / 2f else x, y, tp)
        // Tracking is reset so the next user of the TextPaint does not inherit it.
        tp.letterSpacing = 0f
    }

    // vertical progress rail: one segment per step, the current one lit.
    // Draws nothing when segments would be shorter than 3u.
    fun rail(c: Canvas, x: Float, top: Float, bottom: Float, u: Float, at: Int, of: Int, p: Paint) {
        // Needs at least two steps; h is the height of each segment, for example (100 - 16) / 5 =
        // 16.8 for five steps over 100 at u = 1.
        if (of < 2) return
        val segGap = 4f * u
        val h = (bottom - top - segGap * (of - 1)) / of
        if (h < 3f * u) return
        p.shader = null; p.style = Paint.Style.FILL
        for (i in 0 until of) {
            val y = top + i * (h + segGap)
            // The current step is wide and glowing, passed steps use L2, and steps ahead use L1;
            // an at outside 0 until of lights nothing.
            if (i == at) { p.color = g(L4); glow(p, 6f * u); c.drawRect(x - 1.5f * u, y, x + 1.5f * u, y + h, p); noGlow(p) }
            else { p.color = g(if (i < at) L2 else L1); c.drawRect(x - 0.6f * u, y, x + 0.6f * u, y + h, p) }
        }
    }

    // ---- bands: a chamfered ribbon with a fading fill and an optional pointer ----
    fun band(c: Canvas, r: RectF, u: Float, p: Paint, marker: Boolean = true) {
        // The notch is 32% of the height and chamfers the top-left and bottom-right corners.
        val notch = r.height() * 0.32f
        val path = Path().apply {
            moveTo(r.left + notch, r.top)
            lineTo(r.right, r.top)
            lineTo(r.right, r.bottom - notch)
            lineTo(r.right - notch, r.bottom)
            lineTo(r.left, r.bottom)
            lineTo(r.left, r.top + notch)
            close()
        }
        // dense at the left, fading right
        p.style = Paint.Style.FILL
        // The gradient runs horizontally, from alpha 64 at the left to alpha 6 at the right; the y
        // coordinates do not matter.
        p.shader = LinearGradient(
            r.left, 0f, r.right, 0f,
            intArrayOf(g(64), g(6)), null, Shader.TileMode.CLAMP
        )
        c.drawPath(path, p)
        p.shader = null
        // one glowing edge
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1.2f, 1.5f * u); p.color = g(L4)
        glow(p, 7f * u, 130)
        c.drawPath(path, p)
        noGlow(p)
        if (marker) {
            // a filled pointer triangle left of the band
            p.style = Paint.Style.FILL
            val cy = r.centerY()
            // The pointer's base is 12u left of the band and its tip 5u left, centred vertically.
            val back = 12f * u
            val tip = 5f * u
            c.drawPath(
                Path().apply {
                    moveTo(r.left - back, cy - tip)
                    lineTo(r.left - tip, cy)
                    lineTo(r.left - back, cy + tip)
                    close()
                },
                p
            )
        }
    }

    // the chain: hex stations joined by segments; passed stations are checked,
    // the current one animates, a failed one is marked.
    fun chain(c: Canvas, x0: Float, x1: Float, y: Float, labels: List<String>, at: Int, bad: Int, u: Float, t: Float, p: Paint, tp: TextPaint) {
        // at is the current station index, and bad is the failed index or negative for none.
        // Stations are spread evenly inside 26u insets.
        val n = labels.size; if (n < 2) return
        val inset = 26f * u
        val left = x0 + inset; val right = x1 - inset
        val span = right - left
        val cy = y + 12f * u
        // For n = 3 between 26 and 454, stations sit at 26, 240 and 454.
        val xs = FloatArray(n) { left + span * it / (n - 1) }
        val r = 8.5f * u
        p.shader = null; noGlow(p); p.pathEffect = null; p.strokeCap = Paint.Cap.ROUND
        // segments between stations
        for (i in 1 until n) {
            // Each segment stops r + 3u short of both station centres, leaving a gap around each
            // hex.
            val ax = xs[i - 1] + r + 3f * u; val bx = xs[i] - r - 3f * u
            p.style = Paint.Style.STROKE
            when {
                // passed segments: solid
                i < at && (bad < 0 || i <= bad - 1) -> {
                    p.strokeWidth = max(1.2f, 1.6f * u); p.color = g(L3)
                    c.drawLine(ax, cy, bx, cy, p)
                }
                // the current segment: a base line with three beads moving along it
                i == at && bad < 0 -> {
                    p.strokeWidth = max(1f, 1f * u); p.color = g(L1)
                    c.drawLine(ax, cy, bx, cy, p)
                    p.style = Paint.Style.FILL; p.color = g(L4); glow(p, 5f * u)
                    for (k in 0 until 3) {
                        // The three beads are a third of a cycle apart, and each crosses the
                        // segment in about 1.11 s.
                        val f = (t * 0.9f + k / 3f) % 1f
                        c.drawCircle(ax + (bx - ax) * f, cy, 1.8f * u, p)
                    }
                    noGlow(p)
                }
                else -> {
                    p.strokeWidth = max(1f, 1f * u); p.color = g(L1)
                    p.pathEffect = DashPathEffect(floatArrayOf(3f * u, 4f * u), 0f)
                    c.drawLine(ax, cy, bx, cy, p)
                    p.pathEffect = null
                }
            }
        }
        // stations
        val pulse = 0.5f + 0.5f * abs(sin(t * PI.toFloat() * 1.4f))
        for (i in 0 until n) {
            val cx = xs[i]
            val h = hex(cx, cy, r)
            // The three states never overlap: completed needs i < bad when a failure exists,
            // breath needs no failure, and failed is i == bad regardless of at.
            val completed = i < at && (bad < 0 || i < bad)
            val breath = i == at && bad < 0
            val failed = i == bad
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1.2f, 1.5f * u)
            when {
                completed -> { // passed: filled hex with a check
                    p.style = Paint.Style.FILL; p.color = g(225)
                    c.drawPath(h, p)
                    // The check mark is stroked in black over the filled hex.
                    p.style = Paint.Style.STROKE; p.color = Color.BLACK; p.strokeWidth = max(1.4f, 1.8f * u)
                    c.drawPath(Path().apply {
                        moveTo(cx - 0.42f * r, cy); lineTo(cx - 0.1f * r, cy + 0.32f * r); lineTo(cx + 0.45f * r, cy - 0.34f * r)
                    }, p)
                }
                breath -> { // current: glowing hex, pulsing dot and orbiting arcs
                    p.color = g(L4); glow(p, 7f * u, 160); c.drawPath(h, p); noGlow(p)
                    p.style = Paint.Style.FILL
                    c.drawCircle(cx, cy, r * 0.28f * (0.7f + 0.5f * pulse), p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.2f * u); p.color = g(200)
                    val rr = r * 1.6f
                    val box = RectF(cx - rr, cy - rr, cx + rr, cy + rr)
                    // The arcs turn at 300° per second.
                    val base = t * 300f
                    c.drawArc(box, base, 80f, false, p)
                    c.drawArc(box, base + 180f, 80f, false, p)
                }
                failed -> { // failed: pulsing hex with an exclamation mark
                    p.color = g((L4 * (0.45f + 0.55f * pulse)).toInt())
                    c.drawPath(h, p)
                    p.style = Paint.Style.FILL
                    c.drawRect(cx - 0.9f * u, cy - r * 0.5f, cx + 0.9f * u, cy + r * 0.12f, p)
                    c.drawCircle(cx, cy + r * 0.38f, 1.1f * u, p)
                    // a pulsing ring around it
                    p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1f * u)
                    c.drawCircle(cx, cy, r * (1.4f + 0.3f * pulse), p)
                }
                else -> { // not reached yet: a dim hex
                    p.color = g(75)
                    c.drawPath(h, p)
                }
            }
            // label under each station
            tp.clearShadowLayer()
            // The label is centred under its station at y + 40u, in medium weight for the current
            // or failed station.
            tp.typeface = if (breath || failed) medium else sans; tp.textSize = 12.5f * u
            tp.color = g(if (failed || breath) L4 else if (completed) 195 else L2)
            val wc = tp.measureText(labels[i])
            c.drawText(labels[i], cx - wc / 2f, y + 40f * u, tp)
        }
        p.strokeCap = Paint.Cap.BUTT
    }

    // success mark: expanding rings, an arc tracing around the dial and a
    // check drawn into the hex.
    fun success(c: Canvas, cx: Float, cy: Float, r: Float, u: Float, age: Float, t: Float, p: Paint) {
        // age is in milliseconds since the success began; every stage below is timed from it.
        p.shader = null; noGlow(p); p.pathEffect = null
        // three rings expanding outward, repeating every 1.4s
        for (i in 0 until 3) {
            // Each ring lags the one before by 0.22 of a cycle, and rings with negative k wait, so
            // they appear one at a time. At age 700, ring 0 has w = 0.5, radius 1.35r and alpha
            // 100.
            val k = age / 1400f - i * 0.22f
            val w = (k % 1f + 1f) % 1f
            if (k < 0f) continue
            val rr = r * (0.9f + 0.9f * w)
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.4f * u * (1f - w))
            p.color = g((200 * (1f - w)).toInt())
            c.drawCircle(cx, cy, rr, p)
        }
        // tick wheel
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.2f * u); p.color = g(L2)
        c.drawCircle(cx, cy, r, p)
        p.color = g(L1)
        for (i in 0 until 48) {
            val a = i * PI.toFloat() / 24f
            c.drawLine(cx + cos(a) * r * 0.86f, cy + sin(a) * r * 0.86f, cx + cos(a) * (r * 0.86f - 3f * u), cy + sin(a) * (r * 0.86f - 3f * u), p)
        }
        // the arc traces in over 600ms
        p.color = g(L4); p.strokeWidth = max(1.6f, 2.6f * u); glow(p, 6f * u, 150)
        // The arc grows with eased progress and closes into a full circle at 600 ms.
        val grow = ease(age / 600f)
        c.drawArc(RectF(cx - r - 5f * u, cy - r - 5f * u, cx + r + 5f * u, cy + r + 5f * u), -90f, 360f * grow, false, p)
        noGlow(p)
        // filled nucleus + the check being drawn
        val hx = r * 0.52f
        p.style = Paint.Style.FILL; p.color = g(36); c.drawPath(hex(cx, cy, hx), p)
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1.4f, 2f * u); p.color = g(L4)
        glow(p, 9f * u, 180); c.drawPath(hex(cx, cy, hx), p)
        // the check stroke starts after 250ms and takes 380ms
        val draw = ease((age - 250f) / 380f)
        if (draw > 0f) {
            val x1 = cx - hx * 0.42f; val y1 = cy + hx * 0.02f
            val x2 = cx - hx * 0.1f; val y2 = cy + hx * 0.34f
            val x3 = cx + hx * 0.46f; val y3 = cy - hx * 0.32f
            p.strokeWidth = max(2f, 3.2f * u); p.strokeCap = Paint.Cap.ROUND
            p.strokeJoin = Paint.Join.ROUND
            val pth = Path().apply {
                moveTo(x1, y1)
                // The first 35% of the progress traces the short stroke and the rest the long one;
                // draw 0.5 finishes the short stroke and 23% of the long one.
                if (draw < 0.35f) { val f = draw / 0.35f; lineTo(x1 + (x2 - x1) * f, y1 + (y2 - y1) * f) }
                else { lineTo(x2, y2); val f2 = (draw - 0.35f) / 0.65f; lineTo(x2 + (x3 - x2) * f2, y2 + (y3 - y2) * f2) }
            }
            c.drawPath(pth, p); p.strokeCap = Paint.Cap.BUTT
        }
        noGlow(p)
    }

    /**
     * Clamps to 0..1, then returns 1 - (1 - x)², which starts fast and slows; 0.5 gives 0.75.
     */
    fun ease(x: Float): Float {
        val v = x.coerceIn(0f, 1f); val q = 1f - v; return 1f - q * q // easeOutQuad
    }

    /**
     * Height chain() occupies, in units: 46u, covering the hexes and the labels drawn at y + 40u.
     */
    fun chainH(u: Float): Float = (14f + 26f + 6f) * u

    // battery and network state, refreshed at most every 20 s unless forced
    object Status {
        /**
         * The battery level is a fraction, with -1 meaning unknown; the setters are private, so
         * only update() changes these values.
         */
        var battery = -1f; private set // 0..1, -1 unknown
        var charging = false; private set
        var net: Boolean? = null; private set
        private var at = 0L
        @Suppress("DEPRECATION")
        fun update(ctx: Context, force: Boolean = false) {
            val now = System.currentTimeMillis()
            // at is stamped before reading, so even a failed read waits out the 20 s window.
            if (!force && now - at < 20_000L) return // cheap staleness window
            at = now
            runCatching {
                // Registering a null receiver for the battery broadcast returns the current sticky
                // intent without subscribing to later ones.
                val i = ctx.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )
                if (i != null) {
                    val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scl = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Level 45 on scale 100 gives 0.45; a missing or invalid extra gives -1.
                    battery = if (lvl >= 0 && scl > 0) lvl.toFloat() / scl else -1f
                    val st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // A full battery counts as charging, so it is never shown as low.
                    charging = st == BatteryManager.BATTERY_STATUS_CHARGING ||
                        st == BatteryManager.BATTERY_STATUS_FULL
                }
            }
            // null when the permission is missing or anything throws; true only when the active
            // network reports the internet capability, and false otherwise.
            net = runCatching {
                if (ctx.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    val cm = ctx.getSystemService(ConnectivityManager::class.java)
                    val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                } else null
            }.getOrNull()
        }
    }

    // ---- the touch machine ----
    object Touch {
        /**
         * lastGesture and at record the most recent fired gesture and when it fired; a holdFrom of
         * 0 means nothing is being pressed.
         */
        private var lastGesture: Gesture = Gesture.NONE
        private var at = 0L
        private var holdFrom = 0L
        /**
         * Milliseconds for hold progress to reach 1.
         */
        var holdMs = 550L
        /**
         * Used as a set of views to repaint; weak keys keep this map from holding the views alive.
         */
        private val views = WeakHashMap<View, Boolean>()
        private const val FLASH_MS = 380L

        fun watch(v: View) { views[v] = true }

        /**
         * press starts the hold clock, release clears it, and fire also clears it, so a recognised
         * gesture ends the hold fill.
         */
        fun press() { holdFrom = System.currentTimeMillis(); ping() }
        fun release() { holdFrom = 0L; ping() }
        fun fire(gesture: Gesture) { lastGesture = gesture; at = System.currentTimeMillis(); holdFrom = 0L; ping() }

        /**
         * Returns 1 at the moment of fire, falling linearly to 0 at 380 ms; age 190 gives 0.5, and
         * a negative age gives 0. A SWIPE chip also lights for FWD or PREV.
         */
        fun flash(chip: Gesture, now: Long): Float {
            val age = now - at
            if (age !in 0..FLASH_MS) return 0f
            val hit = chip == lastGesture ||
                (chip == Gesture.SWIPE && (lastGesture == Gesture.FWD || lastGesture == Gesture.PREV))
            return if (hit) 1f - age.toFloat() / FLASH_MS else 0f
        }

        // hold progress 0..1; dead zone so quick taps never flicker the rail
        fun hold(now: Long): Float {
            if (holdFrom == 0L) return 0f
            val ms = now - holdFrom
            if (ms < 110L) return 0f
            // Progress is measured from the press itself, so it jumps to 0.2 when the 110 ms dead
            // zone ends; at 275 ms with holdMs 550 it is 0.5.
            return (ms.toFloat() / holdMs).coerceIn(0f, 1f)
        }

        // just gestured: keep animating through the flash
        fun busy(now: Long): Boolean = holdFrom != 0L || now - at < FLASH_MS + 40L

        fun nudge() {
            // Posts to the main looper so invalidate() runs on the UI thread even when Work calls
            // this from another thread.
            Handler(Looper.getMainLooper()).post { ping() }
        }

        private fun ping() {
            // The keys are copied before iterating so changes to the map during the callbacks do
            // not affect the loop; views implementing Live are also kicked.
            views.keys.toList().forEach { v -> v.invalidate(); (v as? Live)?.kick() }
        }
    }

    /**
     * Watched views that implement this get kick() on every ping, in addition to invalidate().
     */
    interface Live { fun kick() }

    // ---- work state: running job count and the last heard audio level ----
    object Work {
        /**
         * Volatile because these fields are written by the callers of begin, end and hear and read
         * while drawing.
         */
        @Volatile var level = 0f // 0..1 heard amplitude
            private set
        @Volatile private var heardAt = 0L
        @Volatile private var jobs = 0

        /**
         * True while any begin() is still waiting for its end().
         */
        val busy: Boolean get() = jobs > 0
        @Synchronized fun begin() { jobs++; Touch.nudge() }
        /**
         * Clamped at 0, so an unmatched end() cannot drive the count negative.
         */
        @Synchronized fun end() { jobs = (jobs - 1).coerceAtLeast(0); Touch.nudge() }
        /**
         * end() runs in finally, so the count drops even when block throws.
         */
        inline fun <T> job(block: () -> T): T { begin(); try { return block() } finally { end() } }

        // record a heard level; repaint only when hearing starts
        fun hear(v: Float) {
            level = v
            // Only the first sample after start or quiet() triggers a repaint, not every sample.
            val fresh = heardAt == 0L
            heardAt = System.currentTimeMillis()
            if (fresh) Touch.nudge()
        }

        /**
         * Resets the level and hearing state so live() returns -1 at once, and repaints.
         */
        fun quiet() { heardAt = 0L; level = 0f; Touch.nudge() }

        // the level if something was heard in the last 1.5 s, else -1
        fun live(now: Long): Float =
            if (heardAt != 0L && now - heardAt < 1500) level else -1f
    }

}
