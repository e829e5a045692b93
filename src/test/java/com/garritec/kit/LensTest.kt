/*
 * Drives LensExample as a real activity under Robolectric, pressing keys through Run and reading
 * back the HudFrame's head, foot and drawn screen. Each key press idles the main looper for 1000,
 * so chooser, how-to and tuning screens settle before the assertions. Microphone tuning reads a
 * synthetic ShadowAudioRecord source that sleeps on every read, so tuning runs on its own time and
 * the test polls until it finishes. The HudText checks parse heads and feet as the frame does.
 */
package com.garritec.kit

import android.view.KeyEvent
import android.widget.FrameLayout
import com.garritec.Run
import com.garritec.kit.HudText.Chip
import com.garritec.kit.HudText.Gesture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LensTest {

    private lateinit var a: LensExample
    /**
     * Builds the activity, takes it through create, start and resume, then idles so the first
     * screen is drawn.
     */
    private fun start() { a = Robolectric.buildActivity(LensExample::class.java).setup().get(); Run.idle(100) }
    /**
     * ms is how long the key is held; 700 is long enough to count as a long press.
     */
    private fun key(code: Int, ms: Long = 0) { Run.press(a, code, ms); Run.idle(1000) }
    private fun screen() = Run.screen(a)
    /**
     * The HudFrame is the first child of the content view.
     */
    private fun frame() = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as HudFrame

    @Test fun screenPaintsInTheHudAndKeysReachIt() {
        start()
        assertEquals("◆ 렌즈 예시", frame().head)
        assertEquals("길게: 고르기 · 뒤로: 나가기", frame().foot)
        assertTrue(screen(), screen().contains("▸ 길게 누르면 고르기가 뜹니다"))
        var bands = 0
        // This canvas counts only paths drawn with a LinearGradient shader, and the frame draws
        // exactly one such band.
        val c = object : android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 360, android.graphics.Bitmap.Config.ARGB_8888)) {
            override fun drawPath(p: android.graphics.Path, paint: android.graphics.Paint) { if (paint.shader is android.graphics.LinearGradient) bands++ }
        }
        frame().draw(c)
        assertEquals(1, bands)
        var ticks = 0; var once = 0
        // every repeats and later fires once; 1000 of idle gives at least nine ticks and exactly
        // one later run.
        a.every(100) { ticks++ }; a.later(250) { once++ }
        Run.idle(1000)
        assertEquals(1, once); assertTrue(ticks >= 9)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test fun chooserWrapsAndRunsItsItem() {
        start()
        // A long press opens the chooser.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 700)
        assertEquals("◆ 고르기", frame().head)
        assertTrue(screen().contains("▸ 쓰는 법"))
        // Left from the first item wraps to the last, and right wraps back.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(screen().contains("▸ 마이크 맞추기"))
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(screen().contains("▸ 쓰는 법"))
        // Back closes only the chooser, not the activity.
        key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ 렌즈 예시", frame().head); assertFalse(a.isFinishing)
        // A long press followed by a tap runs the first item, which opens page 1 of 2 of the
        // how-to.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 700); key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(frame().head, frame().head.startsWith("◆ 쓰는 법 · 1/2"))
    }

    @Test fun howToPagesAndClosesOnTap() {
        start()
        a.howTo("cue")
        assertEquals("쓸기: 다음 · 톡: 닫기", frame().foot)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(frame().head.startsWith("◆ 쓰는 법 · 2/2"))
        // The second page shows the guide's need text.
        assertTrue(screen().contains(Guides.of("cue")!!.need))
        // Right past the last page stays put, and so does left past the first.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(frame().head.startsWith("◆ 쓰는 법 · 2/2"))
        key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(frame().head.startsWith("◆ 쓰는 법 · 1/2"))
        // A tap closes the how-to and returns to the main screen.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("◆ 렌즈 예시", frame().head)
    }

    @Test fun micTuningScoresEveryWayAndSaves() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Samples form a sawtooth from −2000 to 1900 in steps of 100, and each read sleeps
                // 5 ms.
                for (i in 0 until size) b[off + i] = ((n++ % 40) * 100 - 2000).toShort()
                Thread.sleep(5)
                return size
            }
        })
        start()
        a.tuneMic()
        // The head counts the ways tried, out of 8.
        assertTrue(frame().head.startsWith("◆ 마이크 맞추기 · 0/8"))
        // Tuning finishes off the main thread, so the test alternates sleeps with looper idles, up
        // to 40 times.
        repeat(40) { Thread.sleep(50); Run.idle(500) }
        assertEquals("◆ 마이크 맞추기", frame().head)
        assertTrue(screen(), screen().contains("▸ "))
        val saved = MicTune.saved(a)
        // The winning way is stored and is one of the candidate ways.
        assertTrue(saved != null && saved in MicTune.WAYS)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Tapping applies the saved way and shows its name after an arrow.
        assertTrue(screen(), screen().contains("→ ${saved!!.name}"))
        // Back during a second tuning returns to the main screen, and the tuning never redraws
        // over it, even after 20000 more of idle.
        a.tuneMic(); Run.idle(3000); key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ 렌즈 예시", frame().head)
        Run.idle(20000)
        assertEquals("◆ 렌즈 예시", frame().head)
        ShadowAudioRecord.clearSource()
    }

    @Test fun guardRecordsACrashShownOnceNextStart() {
        start()
        // An uncaught exception on another thread is recorded; the next start shows it once in a
        // toast and clears the note.
        Thread { throw IllegalStateException("깨짐") }.apply { start(); join() }
        start()
        assertEquals("지난번에 멈췄습니다: IllegalStateException: 깨짐", ShadowToast.getTextOfLatestToast())
        assertEquals("", LensActivity.crashNote(a))
    }

    @Test fun headsAndFootsParseAsTheFrameDrawsThem() {
        // A leading ▲ marks an alert head and ◆ a plain one; surrounding spaces are trimmed.
        assertEquals(HudText.Head("멈춤", true), HudText.head("  ▲ 멈춤"))
        assertEquals(HudText.Head("프롬프터", false), HudText.head("◆ 프롬프터"))
        // The foot splits on " · ". A chip with a known gesture prefix takes that gesture; others,
        // including "시간: 3", get NONE.
        assertEquals(listOf(Chip("42%", Gesture.NONE), Chip("남은 1:15", Gesture.NONE), Chip("멈춤", Gesture.HOLD)),
            HudText.chips("42% · 남은 1:15 · 길게: 멈춤"))
        assertEquals(listOf(Chip("닫기", Gesture.TAP), Chip("앞", Gesture.PREV)), HudText.chips("톡: 닫기 · 뒤로 쓸기: 앞"))
        assertEquals(listOf(Gesture.SWIPE, Gesture.BACK, Gesture.NOD, Gesture.SHAKE, Gesture.TAP, Gesture.NONE),
            HudText.chips("쓸기: 다음 · 뒤로: 그만 · 끄덕: 네 · 도리도리: 아니 · 탭: 처음으로 · 시간: 3").map { it.g })
        // Empty chips are dropped.
        assertEquals(emptyList<Chip>(), HudText.chips(" · "))
    }

    @Test fun frameLaysOutItsDockFromTheFoot() {
        start()
        val f = frame()
        f.foot = ""
        f.layout(0, 0, 480, 360)
        // The second content child's bottom padding grows once the foot needs a dock, so its
        // content clears the chips.
        val bare = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(1).paddingBottom
        f.foot = "쓸기: 다음 · 톡: 닫기 · 뒤로 쓸기: 앞 · 길게: 처음 값으로 · 뒤로: 그만 · 끄덕: 네"
        val docked = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(1).paddingBottom
        assertTrue("$bare < $docked", docked > bare)
        val bmp = android.graphics.Bitmap.createBitmap(480, 360, android.graphics.Bitmap.Config.ARGB_8888)
        // Drawing with a long foot must complete.
        f.draw(android.graphics.Canvas(bmp))
    }
}
