/*
 * Nod turns streams of head yaw and pitch samples into two kinds of gesture: a repeated nod or
 * shake reported as a Sign, and a single quick move reported as a Way. Watch and Flick each unwrap
 * yaw into a running total so a 0/360 crossing never looks like a jump. Watch feeds that total and
 * the pitch into two Axis trackers. Each Axis records alternating swings that pass a hysteresis
 * band. Watch then looks for three quick swings on one axis while the other axis stays small,
 * fires onSign, and ignores input for REST_MS. Flick instead compares each sample against a slowly
 * drifting resting baseline.
 */
package com.garritec.kit

import kotlin.collections.ArrayDeque
import kotlin.math.abs

/** Turns yaw/pitch oscillation into a YES/NO sign, and quick head flicks into a
 *  direction. A sign is ≥3 short alternating swings on one axis (nod = pitch,
 *  shake = yaw). */
object Nod {
    const val WINDOW_MS = 1700L    // a full sign = 3 swings starting inside this window
    const val SWING_MS = 650L      // longest a single swing may last
    const val REST_MS = 900L       // refractory: ignore right after a sign
    const val PITCH_MIN = 5.0      // °
    const val YAW_MIN = 8.0        // °
    private const val HYST = 1.2   // ° — dead band vs sensor jitter

    /**
     * Called on whichever thread calls Watch.feed. It is read once per detected sign, so a change
     * takes effect on the next sign.
     */
    @Volatile var onSign: ((Sign) -> Unit)? = null

    /** A nod is vertical (YES) or horizontal (NO) — never both; winning the yes
     *  test pre-empts no. */
    enum class Sign { YES, NO }

    /** Feed every sample; fires a {@link Sign} when a full nod lands. */
    class Watch {
        private val pitch = Axis(PITCH_MIN)   // nod   = pitch
        private val yaw = Axis(YAW_MIN)       // shake = unwrapped cumulative yaw
        private var lastYaw = Double.NaN
        private var turned = 0.0                  // unwrapped yaw (no 0/360 jump)
        /**
         * Time until which samples are ignored after a sign; 0 means no refractory period is
         * active.
         */
        private var rest = 0L

        /** @param t time in ms · @param yawDeg yaw in degrees · @param pitchDeg pitch in degrees */
        fun feed(t: Long, yawDeg: Double, pitchDeg: Double): Sign? {
            // The unwrapped yaw is updated before the refractory check, so it stays continuous
            // across the quiet period.
            if (!lastYaw.isNaN()) turned += Geo.delta(lastYaw, yawDeg)
            lastYaw = yawDeg
            // The axes are cleared on every ignored sample, so swing tracking restarts from a
            // fresh anchor once the rest ends.
            if (t < rest) { pitch.clear(); yaw.clear(); return null }

            pitch.feed(t, pitchDeg)
            yaw.feed(t, turned)

            // A real sign is a contained wiggle: the wanted axis swings hard while
            // the other one only stirs — i.e. the other axis's oscillation stays
            // within a fraction of the wanted axis's mean amplitude.
            val yn = pitch.trio(t)   // nod (YES)
            val sh = yaw.trio(t)     // shake (NO)
            // YES is tested first and wins ties. For example, a nod averaging 6° passes only if
            // yaw stirs less than 4.8° over the same swings. A shake must keep pitch below half
            // its mean, so a 10° shake tolerates under 5° of pitch.
            val sign =
                if (yn != null && yaw.stir(yn.second, t) < yn.first * 0.8) Sign.YES
                else if (sh != null && pitch.stir(sh.second, t) < sh.first * 0.5) Sign.NO
                else null
            if (sign == null) return null
            // Clearing both axes prevents the same swings from firing a second sign after the rest
            // ends.
            pitch.clear(); yaw.clear(); rest = t + Nod.REST_MS
            Nod.onSign?.invoke(sign)
            return sign
        }
    }

    /** Detects a single quick head move away from a drifting baseline and reports
     *  its direction; re-arms once the head returns or settles. */
    class Flick(private val pitchGo: Double = 9.0, private val yawGo: Double = 13.0, private val back: Double = 4.5) {
        private var baseP = Double.NaN
        private var baseY = 0.0
        private var lastYaw = Double.NaN
        private var turned = 0.0                  // unwrapped yaw (no 0/360 jump)
        private var prevTurned = 0.0
        private var lastP = 0.0
        private var lastT = 0L
        private var calmSince = 0L
        private var armed = true

        fun feed(t: Long, yawDeg: Double, pitchDeg: Double): Way? {
            if (!lastYaw.isNaN()) turned += Geo.delta(lastYaw, yawDeg)
            lastYaw = yawDeg
            // The first sample only sets the baseline and the previous values, so speed and
            // deviation have something to compare against.
            if (baseP.isNaN()) { baseP = pitchDeg; baseY = turned; lastP = pitchDeg; lastT = t; calmSince = t; return null }

            // angular speed in °/s across both axes
            val dt = (t - lastT).coerceAtLeast(1L)
            // For example, 1° of pitch plus 0.5° of yaw over 33 ms gives about 45 °/s. That is
            // above 25, so the calm timer restarts.
            val speed = (abs(pitchDeg - lastP) + abs(turned - prevTurned)) * 1000.0 / dt
            lastP = pitchDeg; lastT = t; prevTurned = turned
            if (speed > 25.0) calmSince = t

            val dp = pitchDeg - baseP
            val dy = turned - baseY
            if (!armed) {
                // Re-arming needs both axes back within `back` of the baseline, or 700 ms without
                // fast motion. The baseline jumps to the current pose so the held position is not
                // read as a new flick.
                if (abs(dp) < back && abs(dy) < back || t - calmSince > 700L) { armed = true; baseP = pitchDeg; baseY = turned }
                return null
            }
            val way =
                if (abs(dp) >= pitchGo && abs(dp) / pitchGo >= abs(dy) / yawGo) { if (dp > 0.0) Way.UP else Way.DOWN }
                else if (abs(dy) >= yawGo) { if (dy > 0.0) Way.RIGHT else Way.LEFT }
                else null
            if (way != null) { armed = false; calmSince = t; return way }
            // Only after 400 ms of calm does the baseline move 5% of the gap per sample. This
            // stops a flick in progress from being absorbed into the baseline.
            if (t - calmSince > 400L) {   // slowly follow the resting pose
                baseP += (pitchDeg - baseP) * 0.05
                baseY += (turned - baseY) * 0.05
            }
            return null
        }
    }

    enum class Way { UP, DOWN, LEFT, RIGHT }

    /**
     * Tracks one angle as alternating swings. Each swing runs from an anchor to the peak where the
     * motion reversed by at least HYST, and the next swing starts at that peak.
     */
    private class Axis(val min: Double) {
        val swings = ArrayDeque<Swing>()
        var dir = 0                       // -1 / 0 / +1
        var anchor = Double.NaN
        var peak = 0.0
        var anchorAt = 0L
        var peakAt = 0L

        fun feed(t: Long, v: Double) {
            if (anchor.isNaN()) { anchor = v; anchorAt = t; peak = v; peakAt = t; return }
            if (dir == 0) {
                // Direction is chosen only once the value leaves the anchor by HYST. Smaller
                // jitter never starts a swing.
                if (abs(v - anchor) >= HYST) { dir = if (v > anchor) 1 else -1; peak = v; peakAt = t }
                else if (t - anchorAt > 300L) { anchor = v; anchorAt = t }   // keep the dead band tracking drift
                return
            }
            if ((v - peak) * dir > 0) { peak = v; peakAt = t; return }      // still climbing this way
            if ((peak - v) * dir >= HYST) {                                  // turned around past hysteresis
                swings.addLast(Swing(peak - anchor, anchorAt, peakAt))
                // Holds at most six settled swings; trio and stir look only at recent ones anyway.
                while (swings.size > 6) swings.removeFirst()
                anchor = peak; anchorAt = peakAt; dir = -dir; peak = v; peakAt = t
            }
        }

        /** settled swings plus the excursion still under way (if already ≥ min),
         *  keeping those that started inside the window */
        fun recent(now: Long): List<Swing> {
            val pool = ArrayList<Swing>(swings)
            // Counts a swing still in progress once it already reaches min, so a sign can fire
            // during its third swing instead of only after the reversal.
            if (dir != 0 && abs(peak - anchor) >= min) pool.add(Swing(peak - anchor, anchorAt, peakAt))
            // The filter uses each swing's start time, so a swing that began more than WINDOW_MS
            // ago is dropped even if it ended recently.
            return pool.filter { now - it.from <= Nod.WINDOW_MS }
        }

        /** mean |amp| and start of the last 3 recent swings, or null if there are
         *  fewer or any of them is too small or too slow */
        fun trio(now: Long): Pair<Double, Long>? {
            val pool = recent(now)
            if (pool.size < 3) return null
            val t3 = pool.takeLast(3)
            if (t3.any { abs(it.amp) < min || it.to - it.from > Nod.SWING_MS }) return null
            // The second value is the start of the oldest of the three swings. Watch passes it to
            // stir so the other axis is judged over the same span.
            return t3.sumOf { abs(it.amp) } / 3 to t3.first().from
        }

        /** max |amplitude| of recent swings ending at or after `since` */
        fun stir(since: Long, now: Long): Double =
            recent(now).filter { it.to >= since }.maxOfOrNull { abs(it.amp) } ?: 0.0

        fun clear() { swings.clear(); dir = 0; anchor = Double.NaN }
    }

    /**
     * amp is signed, peak minus anchor; from and to are the anchor and peak times.
     */
    private data class Swing(val amp: Double, val from: Long, val to: Long)
}
