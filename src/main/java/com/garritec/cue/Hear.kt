/*
 * Runs one Korean speech recognition session at a time, with partial results on, and forwards its
 * output to an Ears listener. Interim text goes to hearing, the single best final text to heard,
 * and problems to failed as a readable reason. start tears down any earlier recognizer before
 * creating a new one, and stop releases it, so a caller listens again by calling start once more
 * on the same instance.
 */
package com.garritec.cue

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * 안드로이드 자체의 음성 인식으로 한국어 말을 받아 적는다.
 */
class Hear(private val ctx: Context) {

    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    interface Ears {
        fun hearing(said: String)
        fun heard(said: String)
        fun failed(reason: String)   // 이유를 말로 낸다 — 침묵은 곧 ‘안 들었다’가 아니다
    }

    private var sr: SpeechRecognizer? = null

    /**
     * When the device has no recognition service, this reports it through failed instead of
     * throwing.
     */
    fun start(ears: Ears) {
        if (!available) { ears.failed("이 안경에는 받아 적기가 없습니다"); return }
        stop()
        val r = SpeechRecognizer.createSpeechRecognizer(ctx).also { sr = it }
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rms: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, p: Bundle?) {}
            override fun onPartialResults(p: Bundle) {
                p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(ears::hearing)
            }
            override fun onResults(res: Bundle) =
                ears.heard(res.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty())
            // No match and speech timeout end the session with an empty heard, so silence looks
            // like a finished but empty result; any other code is passed to failed with its
            // number.
            override fun onError(error: Int) {
                // 말이 없던 것은 빈 말로 넘긴다.
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    ears.heard("")
                else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                    ears.failed("마이크 권한이 없습니다")
                else ears.failed("받아 적지 못했습니다 ($error)")
            }
        })
        val it = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        // A failure to start is reported through failed; the recognizer stays in sr until the next
        // stop or start releases it.
        try { r.startListening(it) } catch (e: Exception) { ears.failed("마이크를 열지 못했습니다") }
    }

    /**
     * Each call is guarded on its own so destroy still runs if stopListening throws; clearing sr
     * makes repeated calls harmless.
     */
    fun stop() {
        try { sr?.stopListening() } catch (e: Exception) {}
        try { sr?.destroy() } catch (e: Exception) {}
        sr = null
    }
}
