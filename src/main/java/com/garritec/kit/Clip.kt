/*
 * Sound clips for the recording ear: the level of a frame (rms), a per-utterance speech detector
 * (Vad) fed one frame at a time, a 16-bit mono WAV of the samples kept, and the multipart body that
 * an OpenAI-compatible /v1/audio/transcriptions address takes. Levels are the root mean square of
 * 16-bit samples, so full-scale noise is about 32767 and digital silence is exactly 0.
 */
package com.garritec.kit

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/** 녹음 조각 — 세기, 말 구간 가르기, WAV, 받아 적기 요청 본문. */
object Clip {

    /** 표본들의 제곱평균제곱근. */
    fun rms(buf: ShortArray): Double {
        if (buf.isEmpty()) return 0.0
        var s = 0.0
        for (v in buf) s += v.toDouble() * v
        return sqrt(s / buf.size)
    }

    /**
     * 발화 하나를 가른다. 세기가 SPEAK 이상이면 말, 말 뒤 QUIET_MS 조용하면 DONE,
     * WAIT_MS 안에 말이 없으면 EMPTY, 모두 MAX_MS(20초, 16kHz 로 320,000 표본) 안에서 맺는다.
     */
    class Vad {
        enum class State { WAIT, SPEECH, DONE, EMPTY }

        var frames = 0; private set
        var zeros = 0; private set
        var peak = 0.0; private set
        private var t = 0L
        private var spoke = -1L
        private var loudAt = 0L

        fun feed(level: Double, ms: Long): State {
            frames++
            if (level == 0.0) zeros++
            if (level > peak) peak = level
            t += ms
            if (level >= SPEAK) { if (spoke < 0) spoke = t; loudAt = t }
            return when {
                spoke < 0 -> if (t >= WAIT_MS) State.EMPTY else State.WAIT
                t - loudAt >= QUIET_MS || t >= MAX_MS -> State.DONE
                else -> State.SPEECH
            }
        }

        /** HUD 에 그릴 0..1 세기. */
        fun level01(level: Double): Float = (level / LOUD).coerceIn(0.0, 1.0).toFloat()

        /** 말로 치지 않았어도 소리는 있었나. */
        fun hadSound(): Boolean = peak >= SOUND

        fun stats(): String =
            "조각 ${frames}개 · 무음 ${zeros}개 · 최고 ${peak.toInt()} · 말 " + (if (spoke < 0) "없음" else "${(loudAt - spoke) / 1000.0}초")

        companion object {
            const val SPEAK = 500.0
            const val SOUND = 150.0
            const val LOUD = 4000.0
            const val QUIET_MS = 900L
            const val WAIT_MS = 8000L
            const val MAX_MS = 20_000L
        }
    }

    /** 앞의 n 표본을 16비트 mono PCM WAV 로. */
    fun wav(pcm: ShortArray, n: Int, rate: Int): ByteArray {
        val data = n * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (i in 0 until n) b.putShort(pcm[i])
        return b.array()
    }

    /** (경계, 본문): file·model·language 를 싣는 multipart/form-data. "ko-KR" 은 "ko" 로. */
    fun multipart(wav: ByteArray, model: String, lang: String): Pair<String, ByteArray> {
        val bound = "glim" + System.nanoTime()
        val out = ByteArrayOutputStream()
        fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        fun field(name: String, v: String) = text("--$bound\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$v\r\n")
        text("--$bound\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
        out.write(wav)
        text("\r\n")
        field("model", model)
        field("language", lang.substringBefore('-'))
        text("--$bound--\r\n")
        return bound to out.toByteArray()
    }

    /** 같은 서버의 받아 적기 주소: ".../v1/chat/completions" → ".../v1/audio/transcriptions". */
    fun transcribeUrl(chatUrl: String): String = chatUrl.removeSuffix("/chat/completions") + "/audio/transcriptions"
}
