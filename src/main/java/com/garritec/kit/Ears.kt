/*
 * Turns speech into text for a listener, using the platform SpeechRecognizer when the device has
 * one and otherwise recording PCM through Mic, cutting each utterance with Clip.Vad and sending it
 * as WAV to a Cloud. begin wraps the caller's To so the Hud follows along, resets state and picks
 * one of the two paths. Each path restarts itself through more or again while going is true. A
 * take counter, bumped by stop and by every recording, lets callbacks from an earlier utterance
 * drop out. The Mic path posts every To call onto the main looper through ui.
 */
package com.garritec.kit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlin.math.abs

/**
 * 글림의 귀 — 기기 내장 음성인식(SpeechRecognizer)으로 듣고,
 * 내장 인식이 없으면 마이크로 녹음해 [Cloud] 로 받아 적는다.
 */
class Ears(private val ctx: Context) {

    /** 녹음한 WAV 를 받아 적는 바깥 귀. done(글, 오류) 중 하나는 null 이다. */
    fun interface Cloud {
        /**
         * record reposts whatever done delivers onto the main looper itself, so done may be called
         * from any thread.
         */
        fun hear(wav: ByteArray, lang: String, done: (text: String?, err: String?) -> Unit)
    }

    /** 듣기 결과를 받는 쪽. */
    interface To {
        fun failed(reason: String)
        fun heard(said: String)
        /**
         * The default no-op bodies let a receiver implement only failed and heard; begin's wrapper
         * forwards the rest by delegation.
         */
        fun hearing(said: String) {}
        fun level(v: Float) {}
        fun note(s: String) {}
    }

    var cloud: Cloud? = null

    private var fails = 0
    /**
     * Set by finish and read on the Mic callback thread, hence volatile; record clears it at the
     * start of each take.
     */
    @Volatile private var finishNow = false // 녹음 중 '여기서 맺어라' 요청
    private var going = false   // 연속 모드 여부
    private var mic: Mic? = null
    private var sr: SpeechRecognizer? = null
    @Volatile private var take = 0        // 발화 번호. 올라가면 늦게 온 콜백은 무시된다
    private var to: To? = null
    private val ui = Handler(Looper.getMainLooper())
    private var lang = "ko-KR"
    private val again = Runnable { if (going) listen() }   // 연속 모드면 다시 건다

    // 소리가 나는 마이크 자리. 기기마다 다르므로 저장해 둔다
    private var srcAt = try {
        // Read once at construction; any failure reading preferences falls back to source 0.
        ctx.getSharedPreferences("glim.mic", Context.MODE_PRIVATE).getInt("src", 0)
    } catch (_: Exception) { 0 }

    private val native: Boolean
        get() = try { SpeechRecognizer.isRecognitionAvailable(ctx) } catch (_: Exception) { false }

    /** 내장 인식이 없는 기기의 백업 귀. 따로 정해 둔 cloud 가 없으면 Mind 설정으로 만든다. */
    private fun fallback(): Cloud? = cloud ?: Mind(ctx).let { if (it.conf() != null) it.hearer() else null }

    /**
     * True if either path could run; checking it may build a Mind to test its config.
     */
    val available: Boolean get() = native || fallback() != null

    fun once(lang: String = "ko-KR", to: To) = begin(lang, to, false)

    fun keep(lang: String = "ko-KR", to: To) = begin(lang, to, true)

    private fun begin(lang: String, to0: To, keep: Boolean) {
        // stop ends any earlier session and bumps take before the new receiver is installed, so
        // the old session's callbacks are ignored.
        stop()
        // 화면 표시(Hud)를 함께 갱신하도록 받는 쪽을 감싼다
        val to = object : To by to0 {
            override fun level(v: Float) {
                Hud.Work.hear(v)
                to0.level(v)
            }

            override fun heard(said: String) {
                Hud.Work.quiet()
                to0.heard(said)
            }

            override fun failed(reason: String) {
                Hud.Work.quiet()
                to0.failed(reason)
            }
        }
        Hud.Work.hear(0f)
        this.lang = lang
        this.to = to
        this.going = keep
        fails = 0
        if (native) {
            listen()
            return
        }
        val cloud = fallback()
        if (cloud == null) {
            // to is cleared here, so a later stop skips Hud.Work.quiet, which the wrapper's failed
            // has already called.
            this.to = null
            to.failed("이 안경에는 받아 적기가 없습니다. qr.example/setup 에서 OpenAI 모델로 설정 QR 을 만들어 보고 묻기로 읽으면 녹음해서 받아 적습니다")
            return
        }
        record(cloud)
    }

    /** 지금까지 들은 것으로 맺으라고 알린다. */
    fun finish() {
        finishNow = true
        // On the platform path this asks the recognizer to return what it has. On the recording
        // path the flag alone makes the next audio buffer end the utterance.
        try { sr?.stopListening() } catch (_: Exception) {}
    }

    private fun record(c: Cloud, src: Int = srcAt) {
        val to = this.to ?: return
        // mine names this recording; a callback that sees a different take belongs to a stopped or
        // replaced session.
        val mine = ++take
        finishNow = false
        val vad = Clip.Vad()
        val pcm = ShortArray(336_000)
        var n = 0
        var over = false
        val m = Mic()
        this.mic = m
        val sources = m.speechSources
        val tuned = MicTune.saved(ctx)
        val cb: (ShortArray, Int) -> Unit = cb@{ buf, rate ->
            if (mine != take || over) return@cb
            val lvl = Clip.rms(buf)
            var st = vad.feed(lvl, buf.size * 1000L / rate)
            // Buffers past the capacity of pcm still reach vad but are not stored, so long speech
            // keeps only its start.
            if (n + buf.size <= pcm.size) { buf.copyInto(pcm, n); n += buf.size }
            // 맞춘 자리가 없고 1.5초 넘게 완전한 무음이면 다음 마이크 자리로 넘어간다
            if (tuned == null && vad.frames * buf.size >= rate * 3 / 2 && vad.zeros == vad.frames
                && src + 1 < sources.size) {
                over = true
                m.stop()
                ui.post {
                    if (mine == take) {
                        val next = src + 1
                        to.note("마이크 자리 $src 소리 없음 → $next")
                        srcAt = next
                        record(c, next)
                    }
                }
                return@cb
            }
            // After finish, more than a quarter second of stored samples (over 4000 at 16000 Hz)
            // makes the utterance DONE; otherwise it is EMPTY.
            if (finishNow) st = if (n > rate / 4) Clip.Vad.State.DONE else Clip.Vad.State.EMPTY
            val level01 = vad.level01(lvl)
            ui.post {
                if (mine == take) {
                    to.level(level01)
                    if (st == Clip.Vad.State.SPEECH) to.hearing("…")
                }
            }
            if (st == Clip.Vad.State.DONE || st == Clip.Vad.State.EMPTY) {
                over = true
                m.stop()
                // EMPTY still counts as speech if vad heard any sound, so a cut-off utterance is
                // still sent.
                val speech = st == Clip.Vad.State.DONE || vad.hadSound()
                val gain = if (speech && n > 0) boost(pcm, n) else 1f
                val wav = if (speech && n > 0) Clip.wav(pcm, n, rate) else null
                // 소리가 너무 작았으면 다음엔 다른 마이크 자리를 쓴다
                val quiet = tuned == null && vad.peak < QUIET_PEAK
                val why = vad.stats() +
                    (if (tuned != null) " 맞춤=${tuned.name}" else " src=$src") +
                    (if (gain > 1.01f) " 키움×${"%.1f".format(gain)}" else "") +
                    (if (finishNow) " 톡으로 끝냄" else "")
                ui.post {
                    if (mine != take) return@post
                    // With nothing to send, an empty heard still ends the turn for the caller, and
                    // again restarts in continuous mode.
                    if (wav == null) {
                        to.note("들린 말 없음 · $why")
                        if (quiet) nextSource(src, sources.size, to)
                        to.heard("")
                        again(c)
                        return@post
                    }
                    to.hearing("받아 적는 중…")
                    c.hear(wav, lang) { text, err ->
                        ui.post {
                            if (mine != take) return@post
                            if (text != null) {
                                if (text.isBlank()) {
                                    to.note("받아 적은 글이 빔 · $why")
                                    if (quiet) nextSource(src, sources.size, to)
                                }
                                to.heard(text.trim())
                                again(c)
                            } else {
                                // A transcription error ends continuous mode instead of retrying.
                                going = false
                                to.failed(err ?: "받아 적지 못했습니다")
                            }
                        }
                    }
                }
            }
        }
        // A tuned setting is used directly; otherwise sources from src onward are tried, with src
        // clamped into range.
        val started = if (tuned != null) m.startWay(tuned, cb)
        else m.startFrom(sources.drop(src.coerceIn(0, sources.size - 1)), cb)
        if (!started) {
            going = false
            to.failed("마이크를 열지 못했습니다")
        }
    }

    /** 다음에 쓸 마이크 자리로 옮기고 저장한다. */
    private fun nextSource(src: Int, count: Int, to: To) {
        // Wraps around: with 3 sources, src 2 moves to 0. Unlike the silent-source switch in
        // record, this choice is also saved to preferences.
        val next = (src + 1) % count
        to.note("마이크 자리 $src 소리가 작음 → 다음엔 $next")
        srcAt = next
        try {
            ctx.getSharedPreferences("glim.mic", Context.MODE_PRIVATE).edit().putInt("src", next).apply()
        } catch (_: Exception) {}
    }

    /** 작은 소리를 TARGET_PEAK 까지(최대 MAX_GAIN 배) 키운다. 키운 배율을 돌려준다. */
    private fun boost(pcm: ShortArray, n: Int): Float {
        var peak = 0
        for (i in 0 until n) { val a = abs(pcm[i].toInt()); if (a > peak) peak = a }
        if (peak <= 0 || peak >= TARGET_PEAK) return 1f
        // Example: a peak of 2000 gives 14000/2000 = 7. A peak of 500 would give 28, which is
        // capped at MAX_GAIN 20.
        val g = (TARGET_PEAK.toFloat() / peak).coerceAtMost(MAX_GAIN)
        // Clamping to ±32767 keeps rounding from overflowing a Short.
        for (i in 0 until n) pcm[i] = (pcm[i] * g).toInt().coerceIn(-32767, 32767).toShort()
        return g
    }

    private fun again(c: Cloud) {
        if (!going) return
        // Waits 150 ms before reopening the mic. take is checked too because stop, and a new
        // session after it, may run during the delay.
        val t = take
        ui.postDelayed({ if (going && t == take) record(c) }, 150L)
    }

    private fun listen() {
        val to = this.to ?: return
        // Any previous recognizer is destroyed so that only one listener stays attached.
        try { sr?.destroy() } catch (_: Exception) {}
        val recognizer = try { SpeechRecognizer.createSpeechRecognizer(ctx) }
                         catch (_: Exception) { null }
        if (recognizer == null) {
            to.failed("받아 적기를 켜지 못했습니다")
            return
        }
        sr = recognizer
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(b: Bundle) {
                b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.let { to.hearing(it) }
            }

            override fun onResults(b: Bundle) {
                fails = 0
                val best = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: ""
                to.heard(best)
                // Continuous mode reopens after 120 ms; more does nothing in single mode.
                more(120L)
            }

            override fun onError(code: Int) {
                when (code) {
                    // Continuous mode retries after 400 ms; a single take reports it as failed.
                    SpeechRecognizer.ERROR_CLIENT,
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> if (going) more(400L) else to.failed("받아 적지 못했습니다 ($code)")
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    SpeechRecognizer.ERROR_NO_MATCH -> {
                        // A timeout or no match counts as an empty utterance rather than a
                        // failure.
                        to.heard("")
                        more(120L)
                    }
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        going = false
                        to.failed("마이크 권한이 없습니다")
                    }
                    else -> {
                        // 연속 모드에서는 네 번까지 점점 늦게 다시 건다
                        if (going) {
                            // Backoff is 600, 1200, 1800 and 2400 ms. The fifth failure in a row,
                            // or any such failure in single mode, reports failed. fails is reset
                            // by onResults and by begin.
                            fails++
                            if (fails <= 4) {
                                more(fails * 600L)
                                return
                            }
                        }
                        going = false
                        to.failed("받아 적지 못했습니다 ($code)")
                    }
                }
            }

            override fun onRmsChanged(v: Float) {
                // Maps the RMS value linearly: -2 or below gives 0, 4 gives 0.5, and 10 or above
                // gives 1.
                to.level(((v + 2f) / 12f).coerceIn(0f, 1f))
            }

            override fun onBeginningOfSpeech() {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, b: Bundle?) {}
            override fun onReadyForSpeech(p: Bundle?) {}
        })

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try { recognizer.startListening(intent) } catch (_: Exception) {
            going = false
            to.failed("마이크를 열지 못했습니다")
        }
    }

    private fun more(ms: Long) {
        if (!going) return
        // Removing first keeps a single pending restart when results and errors arrive close
        // together.
        ui.removeCallbacks(again)
        ui.postDelayed(again, ms)
    }

    /** 듣고 있으면 true. */
    val listening: Boolean get() = sr != null || mic != null

    fun stop() {
        // The Hud is quieted only if a session receiver is still set.
        if (to != null) Hud.Work.quiet()
        going = false
        // Bumping take makes every pending post from record, and any late Cloud reply, stop at its
        // mine check.
        take++
        try { mic?.stop() } catch (_: Exception) {}
        mic = null
        ui.removeCallbacks(again)
        try { sr?.stopListening() } catch (_: Exception) {}
        try { sr?.destroy() } catch (_: Exception) {}
        sr = null
        to = null
    }

    private companion object {
        const val MAX_GAIN = 20f
        /**
         * Compared with vad.peak; below this an untuned mic source is rotated for the next take.
         */
        const val QUIET_PEAK = 400.0
        /**
         * boost scales quiet recordings so that their loudest sample reaches this value.
         */
        const val TARGET_PEAK = 14_000
    }
}
