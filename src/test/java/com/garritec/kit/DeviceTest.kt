/*
 * Drives the kit's device wrappers under Robolectric by feeding them shadow sensors, speech
 * recognizers, cameras and audio sources, then checks what each wrapper reports through its
 * callbacks. Head picks its mode from whichever sensors exist when it starts, so the sensor tests
 * register their shadow sensors first. Pure helpers for keys, wrist words and mic scoring are
 * checked with fixed inputs and hand-traced outputs. The ShadowAudioRecord source is static, so it
 * is cleared after every test.
 */
package com.garritec.kit

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.robolectric.shadows.ShadowSpeechRecognizer
import android.view.KeyEvent
import com.garritec.Run
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val sm get() = ctx.getSystemService(SensorManager::class.java)

    /**
     * Each sensor must be added to the shadow SensorManager before a Head starts; the list keeps
     * argument order so callers can destructure it.
     */
    private fun sensors(vararg types: Int): List<Sensor> = types.map { ShadowSensor.newInstance(it).also { s -> shadowOf(sm).addSensor(s) } }
    /**
     * Builds one event and delivers it synchronously to every registered listener; the timestamp
     * defaults to 0 and the accuracy to 3.
     */
    private fun send(s: Sensor, vararg v: Float, ts: Long = 0, acc: Int = 3) =
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(ts).setAccuracy(acc).build())

    /**
     * Resets the static audio source so a source set by one test cannot feed the next.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    @Test fun headFollowsRotationVectorWithCompass() {
        // The magnetic sensor is registered but never fed; its presence alone makes hasCompass
        // true.
        val (rot, _, accel) = sensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER)
        val h = Head(ctx); var look: Pose.Look? = null
        assertTrue(h.start { l, _ -> look = l })
        assertEquals("회전 센서", h.kind); assertTrue(h.hasCompass)
        // The values (0, 0, √½, √½) describe a 90° turn about the device z axis, which Head
        // reports as yaw 270 and also stores as north.
        val q = sqrt(0.5).toFloat()
        send(rot, 0f, 0f, q, q)
        assertEquals(270.0, look!!.yaw, 0.01); assertEquals(270.0, h.north!!, 0.01)
        // An accelerometer event must not disturb the yaw while the rotation vector drives the
        // head.
        send(accel, 0f, 0f, 9.8f)
        assertEquals(270.0, look!!.yaw, 0.01)
        h.stop(); assertNull(h.north)
    }

    @Test fun headIntegratesGyroAroundGravityAndFallsBackToTilt() {
        val (gyro, accel) = sensors(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER)
        val h = Head(ctx); var look: Pose.Look? = null
        h.start { l, _ -> look = l }
        assertEquals("자이로", h.kind)
        // A gyro sample that arrives before any gravity reading produces no look, because the turn
        // is measured around gravity.
        send(gyro, 0f, 0f, -1f, ts = 1)
        assertNull(look)
        send(accel, 0f, 0f, 9.8f)
        // The first gyro sample after gravity only sets the time base; the next one, a second
        // later at -1 rad/s, integrates to 57.2958°, one radian of yaw.
        send(gyro, 0f, 0f, -1f, ts = 1_000_000_000)
        send(gyro, 0f, 0f, -1f, ts = 2_000_000_000)
        assertEquals(57.2958, look!!.yaw, 1e-3)
        // Once the gyro is removed, a new Head falls back to accelerometer only, and gravity along
        // +y reads as level.
        shadowOf(sm).removeSensor(gyro)
        val t = Head(ctx); var tilt: Pose.Look? = null
        t.start { l, _ -> tilt = l }
        assertEquals("가속도만", t.kind)
        send(accel, 0f, 9.8f, 0f)
        assertEquals(0.0, tilt!!.pitch, 1e-9); assertEquals(0.0, tilt!!.yaw, 1e-9)
        shadowOf(sm).removeSensor(accel)
        // With no usable sensor left, start returns false.
        assertFalse(Head(ctx).start { _, _ -> })
    }

    @Test fun headKeepsLearnedAxesAcrossStarts() {
        sensors(Sensor.TYPE_ACCELEROMETER)
        java.util.Locale.setDefault(java.util.Locale.GERMANY)   // comma decimals; the axes still read back
        val h = Head(ctx)
        // Identical gravity and second vectors give no axes, so learn refuses them; a second
        // vector tilted away succeeds.
        assertFalse(h.learn(Pose.V(0.0, 9.8, 0.0), Pose.V(0.0, 9.8, 0.0)))
        assertTrue(h.learn(Pose.V(0.0, 9.8, 0.0), Pose.V(0.0, 5.0, -8.0)))
        // Idling lets the learned axes be stored, so a later Head reads the same axes on start.
        Run.idle(10)
        val again = Head(ctx); again.start { _, _ -> }
        assertEquals(h.axes.write(), again.axes.write())
        // After forget and an idle, a fresh Head starts with the default axes.
        again.forget(); Run.idle(10)
        val fresh = Head(ctx); fresh.start { _, _ -> }
        assertEquals(Pose.Axes.DEFAULT, fresh.axes)
        // World fit values round-trip through save and load.
        Fits.save(ctx, World.Fit(30.0, 2.0)); assertEquals(World.Fit(30.0, 2.0), Fits.load(ctx))
    }

    @Test fun earsUseThePlatformRecognizerOnceOrContinuously() {
        Run.recognizer(ctx)
        fun said(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
        fun latest() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val heard = ArrayList<String>()
        val to = object : Ears.To {
            override fun failed(reason: String) { heard.add("!$reason") }
            override fun heard(said: String) { heard.add(said) }
        }
        val ears = Ears(ctx)
        // In keep mode, every result and every no-match error replaces the recognizer with a new
        // one; a no-match is reported as an empty phrase.
        ears.keep(to = to)
        val first = latest()
        assertEquals("ko-KR", first.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        first.triggerOnResults(said("하나")); Run.idle(200)
        val second = latest(); assertTrue(first !== second)
        second.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); Run.idle(200)
        assertTrue(second !== latest())
        ears.stop()
        // In once mode a result ends listening, so the same recognizer stays the latest.
        ears.once(to = to)
        val once = latest(); once.triggerOnResults(said("둘")); Run.idle(200)
        assertTrue(once === latest())
        // A permission error reaches failed with its own message, while an unmapped error such as
        // busy gets a generic message carrying the numeric code.
        ears.once(to = to); latest().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        ears.once(to = to); latest().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertEquals(listOf("하나", "", "둘", "!마이크 권한이 없습니다", "!받아 적지 못했습니다 (8)"), heard)
    }

    @Test fun eyeFailsWithoutACameraAndShotBeforeReady() {
        val eye = Eye(ctx); var why: String? = null
        // Asking for a shot before start fails at once with the not-ready reason.
        eye.shot({ }, { why = it })
        assertEquals("카메라가 아직 준비되지 않았습니다", why)
        eye.start(ready = { why = "ready" }, fail = { why = it })
        assertEquals("카메라가 없습니다", why)
        // After camera "0" is added, the same Eye can start; opening is asynchronous, so the test
        // waits up to 5000 for ready.
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        why = null
        eye.start(ready = { why = "ready" }, fail = { why = it })
        Run.until(5000) { why != null }
        assertEquals("ready", why)
        eye.stop()
    }

    @Test fun micHandsOnWholeFramesAndSumsTwoChannels() {
        // Even sample indexes read 20000 and odd ones 15000, so channel sums are predictable.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) b[off + i] = if ((off + i) % 2 == 0) 20000 else 15000
                return size
            }
        })
        val got = java.util.concurrent.LinkedBlockingQueue<Pair<ShortArray, Int>>()
        val mic = Mic()
        // From the speech sources, the callback gets 2048-sample frames at 16000 Hz, and the first
        // sample keeps the even-index value 20000.
        assertTrue(mic.startFrom(mic.speechSources) { b, r -> got.offer(b.copyOf() to r) })
        val (mono, rate) = got.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals(2048, mono.size); assertEquals(16000, rate); assertEquals(20000, mono[0].toInt())
        mic.stop()
        val two = Mic(); val summed = java.util.concurrent.LinkedBlockingQueue<Short>()
        // A stereo way sums left and right: 20000 + 15000 = 35000 is past the 16-bit range, so it
        // comes out clamped at 32767.
        assertTrue(two.startWay(Mic.Way(1, stereo = true, fx = true)) { b, _ -> summed.offer(b[0]) })
        assertEquals(32767, summed.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!.toInt())
        two.stop()
        // Started again while its thread waits in a read, a Mic hands frames to the new callback only.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read blocks for 20 ms, so the restart below happens while the old thread is
            // inside a read.
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int { Thread.sleep(20); return size }
        })
        val re = Mic(); val old = java.util.concurrent.atomic.AtomicInteger()
        re.startFrom(re.speechSources) { _, _ -> old.incrementAndGet() }
        Run.until { old.get() > 0 }
        re.startFrom(re.speechSources) { _, _ -> }
        // The replaced callback's count is sampled after 100 ms and must not move over the next
        // 200 ms.
        Thread.sleep(100); val seen = old.get(); Thread.sleep(200)
        assertEquals(seen, old.get()); re.stop()
        // code() and parse round-trip; a two-field string, a non-numeric field and null all parse
        // to null.
        assertEquals(Mic.Way(6, fx = true), Mic.Way.parse(Mic.Way(6, fx = true).code()))
        assertNull(Mic.Way.parse("6,0")); assertNull(Mic.Way.parse("x,0,1")); assertNull(Mic.Way.parse(null))
        assertEquals("받아적기용+잡음제거", Mic.Way(6, fx = true).name)
    }

    @Test fun micTuneScoresLevelsAgainstNoise() {
        // Five readings at 30 and fifteen at 3000 form a 100-fold level ratio, which is asserted
        // below as an SNR of 40.
        val loud = MicTune.score(Mic.Way(1), List(20) { if (it < 5) 30.0 else 3000.0 })
        val quiet = MicTune.score(Mic.Way(6), List(20) { 30.0 })
        // best skips scores that are not ok and returns the passing one.
        assertTrue(loud.ok); assertEquals(loud, MicTune.best(listOf(quiet, loud, MicTune.Score(Mic.Way(7), false, -99.0, -99.0))))
        assertEquals(40.0, loud.snr, 0.1)
        // Three readings are too few to score as ok.
        assertFalse(MicTune.score(Mic.Way(1), listOf(1.0, 2.0, 3.0)).ok)
        // When no score passes, best returns null.
        assertNull(MicTune.best(listOf(MicTune.Score(Mic.Way(7), false, -99.0, -99.0))))
        MicTune.save(ctx, Mic.Way(5, stereo = true)); assertEquals(Mic.Way(5, stereo = true), MicTune.saved(ctx))
        // Saving null clears the stored way.
        MicTune.save(ctx, null); assertNull(MicTune.saved(ctx))
    }

    @Test fun wristWordsAndShownText() {
        // word and parse are inverses for every action; parse trims and ignores case, and an
        // unknown word gives null.
        for (d in Wrist.Do.values()) assertEquals(d, Wrist.parse(Wrist.word(d)))
        assertEquals(Wrist.Do.HOLD, Wrist.parse(" Menu ")); assertNull(Wrist.parse("jump"))
        // shown broadcasts SHOWN with the head's leading marker dropped and its lines joined by a
        // space, and with the line trimmed.
        Wrist.shown(ctx, "◆ 프롬프터\n둘째", "  첫 줄 ")
        val i: Intent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(Wrist.SHOWN, i.action); assertEquals("프롬프터 둘째", i.getStringExtra("head")); assertEquals("첫 줄", i.getStringExtra("line"))
        // picked returns the trimmed text after the ▸ marker, or an empty string when no line has
        // one.
        assertEquals("고른 것", Wrist.picked("위\n  ▸ 고른 것 \n아래")); assertEquals("", Wrist.picked("없음"))
        // clean cuts the text to 40 characters.
        assertEquals(40, Wrist.clean("가".repeat(50)).length)
    }

    @Test fun kitKeysBurstsAndTapGate() {
        // The same key code reads as PREV with Shift held and as NEXT without it.
        assertEquals(Keys.Act.PREV, Keys.meaning(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 61, 0, KeyEvent.META_SHIFT_ON)))
        assertEquals(Keys.Act.NEXT, Keys.meaning(KeyEvent(KeyEvent.ACTION_DOWN, 61)))
        assertEquals(Keys.Act.TAP, Keys.meaning(85)); assertNull(Keys.meaning(4))
        // digit maps key codes to 0–9 and gives null for keys that are not digits.
        assertEquals(9, Keys.digit(16)); assertEquals(0, Keys.digit(144)); assertNull(Keys.digit(30))
        val b = Keys.Burst()
        // accept takes a key code, a press flag, a repeat count and a time; the same key pressed
        // again 100 ms later, its key-up and an auto-repeat are dropped, while a different key 150
        // ms after the first passes.
        assertTrue(b.accept(22, true, 0, 0)); assertFalse(b.accept(22, true, 0, 100)); assertFalse(b.accept(22, false, 0, 110))
        assertTrue(b.accept(21, true, 0, 150)); assertTrue(b.accept(22, true, 0, 500)); assertFalse(b.accept(22, true, 1, 510))
        // The touch mark itself is never accepted.
        assertFalse(b.accept(Keys.TOUCH_MARK, true, 0, 1000))
        // After that, 22 at 1100 passes; 21 a hundred ms later is refused, while 23 at that same
        // moment passes; 22 at 3000 passes again.
        assertTrue(b.accept(22, true, 0, 1100)); assertFalse(b.accept(21, true, 0, 1200)); assertTrue(b.accept(23, true, 0, 1200))
        assertTrue(b.accept(22, true, 0, 3000))
        val g = Keys.TapGate()
        // A second tap 300 ms later counts as a double and cancels the pending single, so due
        // stays false.
        assertTrue(g.tap(0)); assertTrue(g.double(300)); assertFalse(g.due())
        // A second tap 500 ms later is not a double, and the single then comes due exactly once.
        assertTrue(g.tap(1000)); assertFalse(g.double(1500)); assertTrue(g.due()); assertFalse(g.due())
        // A swipe 100 ms after a tap blocks a tap 200 ms after the swipe; a tap 400 ms after the
        // swipe passes.
        assertTrue(g.tap(2000)); assertTrue(g.swipe(2100)); assertFalse(g.tap(2300)); assertTrue(g.tap(2500))
    }
}
