/*
 * Drives Cue's MainActivity under Robolectric through the same window callback as hardware keys
 * and touchpad events, using Run's press and idle helpers. Each test reads the head, foot and five
 * rows back from their views. It covers script entry, stepping, pause, back, learning keys,
 * speech, the mic permission, the HUD frame, the crash note and wrist broadcasts. Speech tests
 * register a recognition service first, since Robolectric has none; without it the screen falls
 * back to tapping.
 */
package com.garritec.cue

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.garritec.Run
import com.garritec.kit.HudFrame
import com.garritec.kit.Wrist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Thirteen words, a blank line, then three more, so the wrap gives several lines and one empty
     * paragraph line.
     */
    private val script = "하나 둘 셋 넷 다섯 여섯 일곱 여덟 아홉 열 열하나 열둘 열셋\n\n둘째 단락 끝"
    private lateinit var ctl: ActivityController<MainActivity>
    private val a: MainActivity get() = ctl.get()

    /**
     * The short idle lets work that setup posted run before the first assertion.
     */
    private fun start(): MainActivity { ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); Run.idle(100); return a }
    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun head() = text(R.id.head)
    private fun foot() = text(R.id.foot)
    private fun type(s: String) = a.findViewById<EditText>(R.id.script)!!.setText(s)
    /**
     * The one-second idle after each press lets hold timers, the tap gate and redraws finish
     * before the caller asserts.
     */
    private fun key(code: Int, ms: Long = 0) { Run.press(a, code, ms); Run.idle(1000) }
    /**
     * HudWrap puts the frame at index 0 of the content; the screen's own views sit at index 1.
     */
    private fun frame() = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as HudFrame
    private fun rows() = listOf(R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4).map { a.findViewById<TextView>(it)!! }
    /**
     * single() fails unless exactly one row is bold, so each use also checks that only one row is
     * current.
     */
    private fun current() = rows().single { it.typeface?.style == android.graphics.Typeface.BOLD }.text.toString()
    private fun run(): MainActivity { start(); type(script); key(KeyEvent.KEYCODE_ENTER); return a }
    private fun said(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }

    /**
     * The three-word count shows the dash is not counted. The script field opens no soft keyboard,
     * since the script comes from the phone.
     */
    @Test fun scriptEntryCountsWords() {
        start()
        assertEquals("◆ 프롬프터", head())
        assertEquals("휴대폰의 안경 조작에서 대본을 보내세요", foot())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.script)!!.visibility)
        assertFalse(a.findViewById<EditText>(R.id.script)!!.showSoftInputOnFocus)
        type("하나 둘 — 셋")
        assertEquals("엔터로 시작 · 3 낱말", foot())
    }

    /**
     * No recognition service is registered here, so the head and foot announce tap mode.
     */
    @Test fun enterStartsWithTheFirstLineCurrent() {
        run()
        assertEquals(View.GONE, a.findViewById<View>(R.id.script)!!.visibility)
        assertEquals(Cue.lines(script)[0].text, current())
        assertEquals("◆ 탭으로 넘기기", head())
        assertEquals("0% · 남은 0:03 · 받아 적기가 없어 탭으로 넘깁니다", foot())
        val bright = rows().first { it.typeface?.style == android.graphics.Typeface.BOLD }
        assertEquals(a.getColor(R.color.lens), bright.currentTextColor)
        assertEquals(a.getColor(R.color.lens_dim), rows()[1].currentTextColor)
    }

    /**
     * A whitespace-only script does not start; a center tap starts it just as ENTER does.
     */
    @Test fun blankScriptStaysAndTapStarts() {
        start(); type("   "); key(KeyEvent.KEYCODE_ENTER)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.script)!!.visibility)
        type("가 나 다"); key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("가 나 다", current())
    }

    @Test fun keysStepLinesAcrossParagraphsAndEnd() {
        run()
        // Lines with an empty word range, like the blank paragraph line, are dropped, since
        // stepping skips them.
        val lines = Cue.lines(script).filter { it.to > it.from }.map { it.text }
        for (l in lines.drop(1)) { key(KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals(l, current()) }
        for (l in lines.reversed().drop(1)) { key(KeyEvent.KEYCODE_DPAD_LEFT); assertEquals(l, current()) }
        key(KeyEvent.KEYCODE_DPAD_LEFT); assertEquals(lines[0], current())
        // Stepping once past the last line shows the end message in row 1, and a tap then returns
        // to entry with the text kept.
        repeat(lines.size) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals("대본을 다 읽었습니다.", rows()[1].text.toString())
        assertEquals("탭: 처음으로", foot())
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.script)!!.visibility)
        assertEquals(script, (a.findViewById<EditText>(R.id.script)!!).text.toString())
    }

    @Test fun holdPausesAndTapOrHoldResumes() {
        run()
        // A 700 ms press is long enough to count as a hold; the ▲ head marks the frame hot.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 700)
        assertEquals("▲ 멈춤", head())
        assertTrue(frame().hot)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("◆ 탭으로 넘기기", head())
        // Hold pauses and a second hold resumes, leaving the current line where it was.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 700); key(KeyEvent.KEYCODE_DPAD_CENTER, 700)
        assertEquals("◆ 탭으로 넘기기", head())
        assertEquals(Cue.lines(script)[0].text, current())
    }

    /**
     * Back returns to entry while running, while paused and mid-script. Only back on the entry
     * screen ends the activity.
     */
    @Test fun backReturnsToTheScriptFromEveryStage() {
        run(); key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ 프롬프터", head()); assertEquals(View.VISIBLE, a.findViewById<View>(R.id.script)!!.visibility)
        key(KeyEvent.KEYCODE_ENTER); key(KeyEvent.KEYCODE_DPAD_CENTER, 700); key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ 프롬프터", head())
        key(KeyEvent.KEYCODE_ENTER); repeat(4) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }; key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ 프롬프터", head()); assertFalse(a.isFinishing)
        key(KeyEvent.KEYCODE_BACK); assertTrue(a.isFinishing)
    }

    @Test fun holdOrDoubleTapOnTheScriptLearnsKeys() {
        start(); type(script)
        key(KeyEvent.KEYCODE_DPAD_CENTER, 700)
        assertEquals("▲ 입력 배우기", head())
        assertEquals("뒤로 가기로 나감", foot())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.box)!!.visibility)
        // Codes F2..F6, with F2 pressed twice, give five rows counting presses, one ending "× 2".
        for (c in listOf(1, 2, 3, 4, 5, 1)) key(KeyEvent.KEYCODE_F1 + c)
        val shown = rows().map { it.text.toString() }
        assertEquals(5, shown.count { it.contains(" × ") })
        assertTrue(shown.any { it.endsWith("× 2") })
        key(KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals("▲ 입력 배우기", head())
        key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ 프롬프터", head()); assertFalse(a.isFinishing)
        // "DOUBLE" with no key name taps DPAD_CENTER twice, 100 ms apart.
        Run.act(a, "DOUBLE"); Run.idle(1000)
        assertEquals("▲ 입력 배우기", head())
    }

    /**
     * The heard phrase is the last three words of the first paragraph, so the cue moves to "둘째 단락
     * 끝". After a network error the old recognizer is still the latest at 100 ms but replaced by
     * 500 ms.
     */
    @Test fun speechMovesTheCueAndErrorsRetry() {
        Run.recognizer(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        run()
        assertEquals("◆ 듣는 중", head())
        val sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val intent = shadowOf(sr).lastRecognizerIntent
        assertEquals("ko-KR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        shadowOf(sr).triggerOnPartialResults(said("열하나 열둘 열셋"))
        Run.idle(100)
        assertEquals("둘째 단락 끝", current())
        shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        Run.idle(100)
        assertEquals(sr, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        Run.idle(400)
        val again = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotEquals(sr, again)
        shadowOf(again).triggerOnResults(said("둘째 단락 끝"))
        Run.idle(100)
        assertEquals("대본을 다 읽었습니다.", rows()[1].text.toString())
    }

    /**
     * No permission is granted here, so starting asks for RECORD_AUDIO, and refusing it turns the
     * foot to tapping.
     */
    @Test fun micPermissionIsAskedAndRefusalNoted() {
        Run.recognizer(RuntimeEnvironment.getApplication())
        run()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(foot(), foot().endsWith("마이크 없이 탭으로 넘깁니다"))
    }

    @Test fun hudFrameDrawsHeadFootBandAndInsets() {
        start()
        val content = a.findViewById<FrameLayout>(android.R.id.content)!!
        val frame = content.getChildAt(0) as HudFrame
        assertEquals("◆ 프롬프터", frame.head)
        // The head view is hidden because the frame draws the head itself; the content below is
        // padded so it clears the frame.
        assertEquals(View.GONE, a.findViewById<View>(R.id.head)!!.visibility)
        assertTrue(content.getChildAt(1).paddingTop > 0)
        assertFalse(frame.hot)
        key(KeyEvent.KEYCODE_DPAD_CENTER, 700)
        assertTrue(frame.hot)
        key(KeyEvent.KEYCODE_BACK); type(script); key(KeyEvent.KEYCODE_ENTER)
        assertTrue(frame.foot, frame.foot.startsWith("0% · 남은"))
        val bmp = android.graphics.Bitmap.createBitmap(480, 360, android.graphics.Bitmap.Config.ARGB_8888)
        // This has no assertion; it passes if layout and drawing at 480 × 360 do not throw.
        frame.layout(0, 0, 480, 360); frame.draw(android.graphics.Canvas(bmp))
    }

    /**
     * The note is written under the same preferences and key as LensActivity.guard. The toast is
     * reset between starts so the second start is checked on its own; showing the note clears it.
     */
    @Test fun lastCrashIsShownOnce() {
        RuntimeEnvironment.getApplication().getSharedPreferences("glim.crash", Activity.MODE_PRIVATE).edit()
            .putString("last", "IllegalStateException: 깨짐").commit()
        start()
        assertEquals("지난번에 멈췄습니다: IllegalStateException: 깨짐", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        start()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    /**
     * A touchpad swipe right goes forward, a swipe left goes back, and a swipe with no movement
     * steps forward like a tap.
     */
    @Test fun touchpadTapGateAndBursts() {
        run()
        fun pad(dx: Float, ms: Long) {
            val t = SystemClock.uptimeMillis()
            for ((act, x, at) in listOf(Triple(MotionEvent.ACTION_DOWN, 100f, t), Triple(MotionEvent.ACTION_UP, 100f + dx, t + ms)))
                a.window.callback.dispatchGenericMotionEvent(MotionEvent.obtain(t, at, act, x, 50f, 0).apply { source = InputDevice.SOURCE_TOUCHPAD })
            Run.idle(500)
        }
        val l = Cue.lines(script).filter { it.to > it.from }.map { it.text }
        pad(200f, 100); assertEquals(l[1], current())
        pad(-200f, 100); assertEquals(l[0], current())
        pad(0f, 100); assertEquals(l[1], current())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // A NEXT burst passes once; a single tap waits for the gate, a double tap is a hold.
        val t = SystemClock.uptimeMillis()
        for (d in listOf(0L, 100L)) {
            a.window.callback.dispatchKeyEvent(KeyEvent(t + d, t + d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0))
            a.window.callback.dispatchKeyEvent(KeyEvent(t + d, t + d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0))
        }
        Run.idle(500); assertEquals(l[1], current())
        // A single tap has not moved the cue after 200 ms but has by 500 ms.
        Run.press(a, KeyEvent.KEYCODE_DPAD_CENTER); Run.idle(200); assertEquals(l[1], current())
        Run.idle(300); assertEquals(l[2], current())
        Run.act(a, "DOUBLE"); Run.idle(1000)
        assertEquals("▲ 멈춤", head())
    }

    /**
     * Focus is given before a Wrist.KEY "next" broadcast steps one line. The SHOWN broadcast
     * carries the head without its ◆ marker.
     */
    @Test fun wristKeysAndShownScreen() {
        run(); ctl.windowFocusChanged(true)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Wrist.KEY).putExtra("do", "next"), Wrist.PERM)
        Run.idle(500)
        assertEquals(Cue.lines(script)[1].text, current())
        val shown = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last { it.action == Wrist.SHOWN }
        assertEquals("탭으로 넘기기", shown.getStringExtra("head"))
    }
}
