/*
 * Records 16-bit mono PCM at a fixed rate on a background thread and hands each complete frame of
 * samples to a callback. The callback runs on that thread. startFrom tries several sources and
 * keeps the first one that opens. startWay opens a single Way, which can be two-channel and have
 * effects attached. A two-channel Way is summed down to mono before the callback sees it. Each
 * start first calls stop, which only clears the on flag and the running thread; the reading thread
 * then stops and releases its own recorder and effects.
 */
package com.garritec.kit

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import kotlin.math.max

/**
 * Mic — AudioRecord 공용 녹음. 콜백은 mic 스레드.
 */
class Mic(
    private val rate: Int = 16000,
    private val frame: Int = 2048,
) {
    /**
     * Read by the recording thread on every loop and written by start and stop, so it is volatile
     * for cross-thread visibility.
     */
    @Volatile
    private var on = false
    /** The running recording thread; a thread that no longer finds itself here stops. */
    @Volatile private var thread: Thread? = null

    val speechSources = listOf(
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        MediaRecorder.AudioSource.CAMCORDER,
    )

    /** 마이크 경로 — 소스, 두채널 여부, 후처리(잡음억제·AGC·에코캔슬) 여부. */
    data class Way(val src: Int, val stereo: Boolean = false, val fx: Boolean = false) {
        // Serialises the Way as "src,stereo,fx" with 0/1 flags; for example, Way(6, fx = true)
        // becomes "6,0,1", which parse turns back into the same Way.
        fun code() = "$src,${if (stereo) 1 else 0},${if (fx) 1 else 0}"
        val name get() = srcName(src) + (if (fx) "+잡음제거" else "") + (if (stereo) "+두채널" else "")
        companion object {
            // Returns null for null input, for a count of fields other than three, or for a source
            // that is not an integer; a flag is true only when its field is exactly "1".
            fun parse(s: String?): Way? = s?.split(',')?.let {
                if (it.size != 3) return null
                val src = it[0].toIntOrNull() ?: return null
                Way(src, it[1] == "1", it[2] == "1")
            }
            fun srcName(s: Int) = when (s) {
                MediaRecorder.AudioSource.DEFAULT -> "기기 기본"; MediaRecorder.AudioSource.MIC -> "기본"
                MediaRecorder.AudioSource.VOICE_RECOGNITION -> "받아적기용"; MediaRecorder.AudioSource.CAMCORDER -> "영상용"
                MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "통화용"; MediaRecorder.AudioSource.UNPROCESSED -> "날소리"
                else -> "자리 $s"
            }
        }
    }

    /**
     * 우선순위대로 소스를 시도해 처음 열리는 것으로 시작. 모두 실패하면 false.
     * 성공 시 got 콜백(mic 스레드).
     */
    fun startFrom(sources: List<Int>, got: (ShortArray, Int) -> Unit): Boolean {
        stop()
        // A result of zero or less means this rate and format cannot be recorded, so no source is
        // tried.
        val min = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (min <= 0) return false
        var rec: AudioRecord? = null
        // A source that throws or does not reach STATE_INITIALIZED is released, and the next one
        // is tried.
        for (s in sources) {
            val r = try {
                // The buffer size is in bytes; with frame 2048, frame * 4 gives 8192 bytes, which
                // holds two frames of 16-bit mono.
                AudioRecord(
                    s, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    max(min, frame * 4),
                )
            } catch (e: Exception) { null }
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED) { rec = r; break }
            try { r?.release() } catch (e: Exception) {}
        }
        val recorder = rec ?: return false
        try { recorder.startRecording() } catch (e: Exception) { recorder.release(); return false }
        on = true
        // The thread fills buf until it holds a whole frame, and got is called only with full
        // frames. If a read returns zero or less, the partial frame is dropped. The same buf is
        // reused for every frame, so got must copy anything it keeps.
        val t = Thread({
            val buf = ShortArray(frame)
            val me = Thread.currentThread()
            try {
                while (on && thread === me) {
                    var filled = 0
                    while (on && thread === me && filled < frame) {
                        val r = recorder.read(buf, filled, frame - filled)
                        if (r <= 0) break
                        filled += r
                    }
                    if (!on || thread !== me) break
                    if (filled == frame) got(buf, rate)
                }
            } catch (e: Exception) {
            } finally {
                // The thread owns the recorder, so it stops and releases it however the loop ends.
                try { recorder.stop() } catch (e: Exception) {}
                try { recorder.release() } catch (e: Exception) {}
            }
        }, "glim-mic")
        t.isDaemon = true
        thread = t
        t.start()
        return true
    }

    /** [raw]=날소리·받아적기용·기본 순으로 시도, 아니면 기본 마이크만. */
    fun start(raw: Boolean = false, got: (ShortArray, Int) -> Unit): Boolean =
        startFrom(if (raw) listOf(
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
        ) else listOf(MediaRecorder.AudioSource.MIC), got)

    /** 단일 way로 녹음. 두채널이면 좌우를 합산한 mono로 got에 넘긴다. fx면 후처리 부착. */
    fun startWay(way: Way, got: (ShortArray, Int) -> Unit): Boolean {
        stop()
        val chIn = if (way.stereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val min = AudioRecord.getMinBufferSize(rate, chIn, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        var rec: AudioRecord? = null
        try {
            // The buffer is twice startFrom's size because a two-channel read needs twice the
            // bytes per frame.
            rec = AudioRecord(way.src, rate, chIn, AudioFormat.ENCODING_PCM_16BIT, max(min, frame * 8))
        } catch (e: Exception) { rec = null }
        val recorder = rec ?: return false
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            try { recorder.release() } catch (e: Exception) {}; return false
        }
        // Effects are tied to the recorder's session, so they are attached before recording
        // starts.
        val fx = arrayListOf<AudioEffect>()   // this session's own list
        if (way.fx) attach(recorder.audioSessionId, fx)
        // If start fails, the effects just attached are released together with the recorder.
        try { recorder.startRecording() } catch (e: Exception) { recorder.release(); release(fx); return false }
        on = true
        // Stereo samples are interleaved L,R, so one frame of 2048 needs 4096 shorts.
        val readSize = if (way.stereo) frame * 2 else frame
        val t = Thread({
            val buf = ShortArray(readSize)
            val mono = ShortArray(frame)
            val me = Thread.currentThread()
            try {
                while (on && thread === me) {
                    var filled = 0
                    while (on && thread === me && filled < readSize) {
                        val r = recorder.read(buf, filled, readSize - filled)
                        if (r <= 0) break
                        filled += r
                    }
                    if (!on || thread !== me || filled != readSize) continue
                    // For example, 20000 + 20000 = 40000 is clipped to 32767 before conversion to
                    // Short.
                    if (way.stereo) {                  // L+R 합산, 16비트 범위로 클립
                        for (i in 0 until frame) mono[i] =
                            ((buf[i * 2] + buf[i * 2 + 1]).coerceIn(-32767, 32767)).toShort()
                        got(mono, rate)
                    } else got(buf, rate)
                }
            } catch (e: Exception) {
            } finally {
                try { recorder.stop() } catch (e: Exception) {}
                try { recorder.release() } catch (e: Exception) {}
                // The thread's own effects are released when it ends, not those of a newer start.
                release(fx)                            // 멈출 때 effect 회수
            }
        }, "glim-mic")
        t.isDaemon = true; thread = t; t.start()
        return true
    }

    /** 잡음억제·AGC·에코캔슬 부착 — fx 성향에서만. 가용성 없으면 조용히 통과. */
    private fun attach(session: Int, effects: ArrayList<AudioEffect>) {
        try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(session)?.let { it.enabled = true; effects.add(it) }
            }
        } catch (e: Throwable) {}
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(session)?.let { it.enabled = true; effects.add(it) }
            }
        } catch (e: Throwable) {}
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(session)?.let { it.enabled = true; effects.add(it) }
            }
        } catch (e: Throwable) {}
    }
    private fun release(fx: ArrayList<AudioEffect>) {
        for (e in fx) try { e.release() } catch (t: Throwable) {}
        fx.clear()
    }

    /** 멈추기. 녹음 스레드는 on이 꺼지면 스스로 정리한다. */
    fun stop() {
        // The old thread sees the cleared flag, or a newer thread in its place, only when its
        // current read returns, so its recorder stays open until then.
        on = false
        thread = null
    }
}
