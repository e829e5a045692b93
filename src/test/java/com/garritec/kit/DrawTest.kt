/*
 * Checks the HUD drawing kit. It pins exact values for the small colour, scale and easing helpers,
 * and runs every drawing routine once on a bitmap canvas. It also checks the layout and state
 * objects the frame reads. Canvas subclasses record drawText and rotate calls, so marker versus
 * arrow placement shows without reading pixels. Hud.Touch and Hud.Work are shared state read
 * against the wall clock, so their checks use offsets from System.currentTimeMillis.
 */
package com.garritec.kit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import com.garritec.kit.HudText.Gesture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrawTest {

    @Test fun hudPartsScaleInkAndDraw() {
        // alpha replaces only the top byte: 128 becomes 0x80 and the RGB bits stay.
        assertEquals(0x80112233.toInt(), Hud.alpha(0xFF112233.toInt(), 128)); assertEquals(0xFF6EF7A0.toInt(), Hud.g(300))
        assertEquals(1.5f, Hud.unit(960, 540)); assertEquals(0.6f, Hud.unit(240, 180))
        // ease maps 0.5 to 0.75 and clamps inputs past 1 to 1.
        assertEquals(0.75f, Hud.ease(0.5f)); assertEquals(1f, Hud.ease(3f))
        assertEquals(161f, Hud.coreExtent(100f, 1f, Hud.CoreMode.LISTEN), 1e-3f)
        val c = Canvas(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)); val p = Paint(); val tp = TextPaint()
        val face = Hud.tech(RuntimeEnvironment.getApplication())
        // Every core mode and every gesture glyph is drawn once; these calls only need to finish
        // without throwing.
        for (m in Hud.CoreMode.values()) { Hud.core(c, 240f, 180f, 60f, 1f, m, 1.3f, 0.5f, p); Hud.readouts(c, 240f, 180f, 60f, 1f, m, 75.4f, 0.5f, 1f, p, tp, face) }
        for (g in Gesture.values()) Hud.glyph(c, g, 20f, 20f, 16f, Hud.g(Hud.L4), p)
        Hud.chain(c, 0f, 480f, 300f, listOf("하나", "둘", "셋"), 1, -1, 1f, 0.5f, p, tp)
        Hud.success(c, 240f, 180f, 60f, 1f, 700f, 1f, p)
        Hud.band(c, RectF(10f, 10f, 200f, 40f), 1f, p); Hud.rail(c, 470f, 60f, 300f, 1f, 2, 5, p)
        Hud.frameTop(c, 480f, 360f, 1f, "▲ 경고", false, true, 1f, 1f, 0.5f, p, tp, face, 0.5f)
        Hud.kicker(c, 240f, 100f, "LIVE", 1f, true, tp, face)
        // After all routines have run, the shared paint carries no shadow layer.
        assertEquals(0f, p.shadowLayerRadius)
    }

    @Test fun spotsDrawMarkersInsideAndArrowsOutside() {
        val texts = ArrayList<String>(); var turned = 0f
        val c = object : Canvas(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)) {
            override fun drawText(t: String, x: Float, y: Float, p: Paint) { texts.add(t) }
            override fun rotate(d: Float) { turned = d }
        }
        // The view looks at azimuth 0, elevation 0 on a 480×360 screen.
        val eye = World.Eye(0.0, 0.0, 0.0, 480f, 360f)
        // Spot a sits dead ahead and is drawn with its label; b, 80° up, is off screen and gets an
        // arrow rotated to -90° with no text.
        SpotDraw(1f).spots(c, eye, listOf(Spots.One("a", 0.0, 0.0, "앞"), Spots.One("b", 0.0, 80.0, "위")), "a") { it.text }
        assertEquals(listOf("앞"), texts); assertEquals(-90f, turned, 1e-3f)
    }

    @Test fun dockWrapsChipsIntoTwoRowsAtMost() {
        val tp = TextPaint()
        // A single short chip fits on one row, and its prefix maps to the TAP gesture.
        val one = Hud.dock(480f, 360f, 1f, "탭: 닫기", 1f, tp)
        assertEquals(1, one.rows.size); assertEquals(Gesture.TAP, one.rows[0].chips[0].first.g)
        // contentBottom here is 360 − 12 − 32 − 10 = 306.
        assertEquals(360f - 12f - 32f - 10f, one.contentBottom)
        // Thirty long chips on a 300-wide screen wrap to two rows, and the chips that do not fit
        // are dropped.
        val many = Hud.dock(300f, 360f, 1f, (1..30).joinToString(" · ") { "길게: 아주 긴 이름표 $it" }, 1f, tp)
        assertEquals(2, many.rows.size)
        assertTrue(many.rows.sumOf { it.chips.size } < 30)
        // An empty foot leaves 360 − 4 − 10 = 346, with no dock row.
        assertEquals(360f - 4f - 10f, Hud.dock(480f, 360f, 1f, "", 1f, tp).contentBottom)
    }

    @Test fun touchAndWorkState() {
        // Firing FWD lights the SWIPE glyph at once, not TAP, and the flash is gone a second
        // later.
        Hud.Touch.fire(Gesture.FWD)
        val now = System.currentTimeMillis()
        assertEquals(1f, Hud.Touch.flash(Gesture.SWIPE, now), 0.2f); assertEquals(0f, Hud.Touch.flash(Gesture.TAP, now))
        assertEquals(0f, Hud.Touch.flash(Gesture.FWD, now + 1000))
        // While the press lasts, hold rises from 0 near the start to about 0.5 at 275 ms and
        // saturates at 1; release resets it to 0.
        Hud.Touch.press()
        assertEquals(0f, Hud.Touch.hold(System.currentTimeMillis() + 20)); assertEquals(0.5f, Hud.Touch.hold(System.currentTimeMillis() + 275), 0.1f)
        assertEquals(1f, Hud.Touch.hold(System.currentTimeMillis() + 5000))
        Hud.Touch.release(); assertEquals(0f, Hud.Touch.hold(now + 5000))
        // job returns its block's value and reports busy only while the block runs; end with no
        // job leaves busy false.
        assertEquals(7, Hud.Work.job { assertTrue(Hud.Work.busy); 7 }); assertFalse(Hud.Work.busy)
        Hud.Work.end(); assertFalse(Hud.Work.busy)
        // A heard level stays live briefly; it reads -1 two seconds later or after quiet.
        Hud.Work.hear(0.4f); assertEquals(0.4f, Hud.Work.live(System.currentTimeMillis())); assertEquals(-1f, Hud.Work.live(System.currentTimeMillis() + 2000))
        Hud.Work.quiet(); assertEquals(-1f, Hud.Work.live(System.currentTimeMillis()))
    }

    @Test fun sketchTintLensAndGuides() {
        var seen = 0f; var color = 0
        // The draw callback clears the paint colour, yet the second draw still sees green, so
        // Sketch sets the colour before every draw.
        val s = Sketch(RuntimeEnvironment.getApplication()) { _, w, _, p -> seen = w; color = p.color; p.color = 0 }
        s.layout(0, 0, 120, 80)
        repeat(2) { s.draw(Canvas(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888))) }
        assertEquals(120f, seen); assertEquals(0xFF6EF7A0.toInt(), color)
        assertEquals(Tint.Rgb(128, 128, 128), Tint.rgb(128.0, 128.0, 128.0))
        assertEquals(Tint.Rgb(254, 0, 0), Tint.rgb(76.0, 85.0, 255.0))
        // Each channel of the result is clamped to 0..255.
        assertEquals(Tint.Rgb(0, 0, 0), Tint.rgb(-50.0, 128.0, 128.0))
        // A wide character counts as 2, so "가a" measures 3.
        assertEquals(3, Lens.width("가a")); assertTrue(Lens.wide('가')); assertFalse(Lens.wide('a'))
        // pageNo is empty for a single page and one-based otherwise: index 1 of 5 reads "2/5".
        assertEquals("", Lens.pageNo(0, 1)); assertEquals("2/5", Lens.pageNo(1, 5))
        // pages splits the list into chunks of the given size, and an empty list gives no pages.
        assertEquals(listOf(listOf("a", "b"), listOf("c")), Lens.pages(listOf("a", "b", "c"), 2)); assertEquals(emptyList<List<String>>(), Lens.pages(emptyList()))
        // Guide keys are case-sensitive, and ALL iterates in sorted key order.
        assertEquals("프롬프터", Guides.of("cue")!!.name); assertNull(Guides.of("Cue"))
        assertEquals(Guides.ALL.keys.sorted(), Guides.ALL.keys.toList())
    }
}
