/*
 * Holds the candidate Ways, the saved choice in shared preferences, and the scoring that picks the
 * best Way. A caller records each Way for LISTEN_MS and gives its frame RMS values to score. best
 * then picks the highest-scoring Way that opened.
 */
package com.garritec.kit

import android.content.Context
import android.media.MediaRecorder.AudioSource
import com.garritec.kit.Mic.Way
import kotlin.math.log10
import kotlin.math.max

/** 마이크 적성조사 — 후보 WAYS와 점수화. */
object MicTune {
    /** way 하나를 들어보는 시간(ms). */
    const val LISTEN_MS = 1800L

    /**
     * The candidate Ways, to be listened to in this order.
     */
    val WAYS = listOf(
        Way(src = AudioSource.VOICE_COMMUNICATION, fx = true),
        Way(src = AudioSource.VOICE_RECOGNITION, fx = true),
        Way(src = AudioSource.VOICE_RECOGNITION),
        Way(src = AudioSource.MIC, fx = true),
        Way(src = AudioSource.MIC),
        Way(src = AudioSource.MIC, stereo = true),
        Way(src = AudioSource.CAMCORDER, stereo = true),
        Way(src = AudioSource.UNPROCESSED),
    )

    /** 저장된 way. 없거나 읽지 못하면 null. */
    fun saved(ctx: Context): Way? = try {
        // The Way is stored under "way" in the code() format.
        Way.parse(ctx.getSharedPreferences("glim.mic", Context.MODE_PRIVATE).getString("way", null))
    } catch (e: Throwable) { null }

    fun save(ctx: Context, w: Way?) {
        try {
            ctx.getSharedPreferences("glim.mic", Context.MODE_PRIVATE).edit().run {
                // Saving null removes the stored Way, so saved then returns null.
                if (w == null) remove("way") else putString("way", w.code())
                apply()
            }
        } catch (e: Throwable) {}
    }

    data class Score(val way: Way, val ok: Boolean, val level: Double, val noise: Double) {
        val snr get() = level - noise
        /**
         * For example, level -30 and noise -60 give snr 30 and points -30 + 24 = -6. A level under
         * -50 dB costs 20 more points.
         */
        val points get() = if (!ok) -999.0 else
            level + snr * 0.8 + (if (level < -50) -20.0 else 0.0)
        val line get() = if (!ok) "✗ ${way.name} · 열리지 않음" else
            "${way.name} · 말 ${"%.0f".format(level)}dB · 잡음과 ${"%.0f".format(snr)}dB"
    }

    /** 음성구간 RMS 배열 → 점수. 정렬한 90% 지점=말, 20% 지점=잡음. */
    fun score(way: Way, rms: List<Double>): Score {
        // Fewer than four values are counted as a Way that did not open.
        if (rms.size < 4) return Score(way, false, -99.0, -99.0)
        val s = rms.sorted()
        // With 10 values, the level is the value at index 9 and the noise is the value at index 2;
        // coerceAtMost keeps the index in range.
        val level = toDb(s[(s.size * 0.9).toInt().coerceAtMost(s.size - 1)])
        val noise = toDb(s[(s.size * 0.2).toInt()])
        return Score(way, true, level, noise)
    }
    /**
     * dBFS relative to 32768, so full scale is 0 dB. Values below 1 are raised to 1, which puts
     * the floor near -90 dB.
     */
    private fun toDb(v: Double) = 20 * log10(max(v, 1.0) / 32768.0)

    /**
     * Returns null when no Way opened.
     */
    fun best(scores: List<Score>): Score? = scores.filter { it.ok }.maxByOrNull { it.points }

}
