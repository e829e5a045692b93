/*
 * Robolectric tests of the kit's parts that reach other programs and the network: Mind's streamed
 * asks, Ears' recording and transcription, Phone's deed round trip and Spot's location sources.
 * Tests call Stands.start() before using them. Settings are changed mid-test by inserting a new
 * GLIM1 token under the "now" value of Mind.CONF. Run.until and Run.idle wait for work on other
 * threads, so checks run only after callbacks have fired.
 */
package com.garritec.kit

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.garritec.Run
import com.garritec.Stands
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
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class StandsTest {

    /**
     * The getter runs on each access, so every test reads the current Robolectric application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Records the callbacks: pieces gets every partial reply in order, whole the final text and
     * failed the reason.
     */
    private class Reply : Mind.To {
        val pieces = ArrayList<String>(); var whole: String? = null; var failed: String? = null
        override fun done(whole: String) { this.whole = whole }
        override fun failed(reason: String) { failed = reason }
        override fun piece(whole: String) { pieces.add(whole) }
    }

    /** Waits until the reply has ended and [m] is no longer busy. */
    private fun ask(user: String, m: Mind = Mind(ctx)) = Reply().also { r -> m.ask("sys", user, to = r); Run.until { (r.whole != null || r.failed != null) && !m.busy } }

    /**
     * Clears the fake microphone source after each test so no audio carries over.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    @Test fun askStreamsPiecesThenTheWhole() {
        Stands.start()
        val r = ask("하나 둘 셋")
        // Each piece is the whole text so far, not the new fragment, so three echoed words give
        // three growing pieces.
        assertEquals(listOf("하나", "하나 둘", "하나 둘 셋"), r.pieces)
        assertEquals("하나 둘 셋", r.whole)
    }

    @Test fun askFallsBackFromAnUnreachableHomeToAway() {
        Stands.start()
        val c = Mind(ctx).conf()!!
        // The socket is bound to a free port and closed at once, which leaves a local address that
        // refuses connections.
        val dead = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
        // HOME points at the dead address and AWAY at the working url, so the answer must come
        // through the fallback.
        ctx.contentResolver.insert(Mind.CONF, ContentValues().apply { put("now", Model.write(c.copy(url = dead, away = c.url))) })
        assertEquals("집 밖", ask("집 밖").whole)
        // With HOME dead and no away, the connection-refused reason comes back.
        ctx.contentResolver.insert(Mind.CONF, ContentValues().apply { put("now", Model.write(c.copy(url = dead))) })
        assertTrue(ask("집").failed!!.startsWith("모델 서버가 연결을 받지"))
    }

    @Test fun askWithAWrongKeyGivesTheRefusalAndWithoutSettingsNeed() {
        Stands.start()
        val c = Mind(ctx).conf()!!
        ctx.contentResolver.insert(Mind.CONF, ContentValues().apply { put("now", Model.write(c.copy(key = "틀림"))) })
        assertEquals(Model.httpReason(401, ""), ask("안녕").failed)
        // A token with no url cannot be parsed, so ask fails with Mind.NEED and busy stays false.
        ctx.contentResolver.insert(Mind.CONF, ContentValues().apply { put("now", "GLIM1 model=m") })
        val m = Mind(ctx)
        assertEquals(Mind.NEED, ask("안녕", m).failed); assertFalse(m.busy)
    }

    @Test fun earsRecordCutAndTranscribeWithoutARecognizer() {
        Stands.start()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Feeds 16000 samples of a ±5000 square wave with a 20-sample period and then
                // silence, so the detector hears speech and later cuts.
                for (i in 0 until size) b[off + i] = if (n++ < 16000) (if (n % 20 < 10) 5000 else -5000).toShort() else 0
                return size
            }
        })
        var heard: String? = null; val notes = ArrayList<String>()
        val ears = Ears(ctx)
        assertTrue(ears.available)
        ears.once(to = object : Ears.To {
            override fun failed(reason: String) { heard = "실패: $reason" }
            override fun heard(said: String) { heard = said }
            override fun note(s: String) { notes.add(s) }
        })
        Run.until { heard != null }
        // The heard text carries a sample count, which must be at least the 16000 loud samples and
        // no more than 32 × 2048.
        val samples = Regex("소리 (\\d+)표본").matchEntire(heard ?: "")!!.groupValues[1].toInt()
        assertTrue("$samples", samples in 16000..32 * 2048)
        assertEquals(0, Hud.Work.live(System.currentTimeMillis()).coerceAtLeast(0f).toInt())
        // A continuous session stopped and begun again before its 150 ms restart keeps one mic.
        val readers = java.util.concurrent.ConcurrentHashMap.newKeySet<Thread>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Every read records its thread and sleeps 10 ms, so the threads still reading in
                // a window can be counted.
                readers.add(Thread.currentThread()); Thread.sleep(10); b.fill(1000, off, off + size); return size
            }
        })
        var takes = 0
        val to = object : Ears.To { override fun failed(reason: String) {}; override fun heard(said: String) { takes++ } }
        ears.cloud = Ears.Cloud { _, _, done -> done("말", null) }
        // keep starts a continuous session and finish ends the current take, which yields one
        // heard.
        ears.keep(to = to); ears.finish(); Run.until { takes > 0 }
        ears.stop(); ears.keep(to = to); Run.idle(200)
        // Clearing after 100 ms drops threads that have already stopped, so the next 100 ms holds
        // only the readers still running.
        Thread.sleep(100); readers.clear(); Thread.sleep(100)
        assertEquals(1, readers.size); ears.stop()
    }

    @Test fun phoneRoundTripsADeedAndRefusesAnEmptyOne() {
        // Before Stands.start, send answers false with Phone.NO_HUD and linked() is null.
        assertEquals(false to Phone.NO_HUD, send(Deed.One("calendar", "내일")))
        assertNull(Phone(ctx).linked())
        Stands.start()
        assertEquals(true, Phone(ctx).linked())
        // The newline in the deed text comes back as a space.
        assertEquals(true to "calendar: 내일 3시 회의", send(Deed.One("calendar", "내일 3시\n회의")))
        assertEquals(false to "할 일을 알 수 없습니다", send(Deed.One("", "무엇")))
    }

    private fun send(d: Deed.One): Pair<Boolean, String>? {
        var got: Pair<Boolean, String>? = null
        // The callback fires on another thread, so Run.until waits for it before the pair is
        // returned.
        Phone(ctx).send(d) { ok, msg -> got = ok to msg }
        Run.until { got != null }
        return got
    }

    @Test fun spotReportsPhoneThenOwnFixAndSavedAfterRestart() {
        Stands.start()
        java.util.Locale.setDefault(java.util.Locale.GERMANY)   // comma decimals; the saved fix still reads back
        val now = System.currentTimeMillis()
        // The phone row is "lat lon acc ms", with a time five seconds old.
        ctx.contentResolver.insert(Spot.PHONE, ContentValues().apply { put("now", "37.500000 127.000000 30 ${now - 5000}") })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val got = ArrayList<Fix>()
        val s = Spot(ctx)
        s.start { got.add(it) }
        Run.idle(100)
        // With only the phone row and no fix of its own yet, the last fix comes from PHONE and
        // linked is true.
        assertEquals(Fix.From.PHONE, got.last().from); assertTrue(s.linked)
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.6; longitude = 127.1; accuracy = 5f; time = now
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        Run.idle(100)
        // A fresh GPS fix on the glasses overrides the phone's, and onboard turns true.
        assertEquals(Fix.From.GLASSES, got.last().from); assertEquals(37.6, got.last().at.lat, 1e-6)
        assertTrue(s.onboard)
        s.stop()
        // With the phone row emptied and location denied, only the saved fix is left. start then
        // delivers exactly one SAVED fix at the last own position, checked without waiting.
        ctx.contentResolver.insert(Spot.PHONE, ContentValues())
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val again = ArrayList<Fix>()
        Spot(ctx).start { again.add(it) }
        assertEquals(Fix.From.SAVED, again.single().from); assertEquals(37.6, again.single().at.lat, 1e-6)
        assertEquals("박아 둔 자리", again.single().say(now))
    }
}
