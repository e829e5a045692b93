package com.garritec.kit

import java.util.Locale

// Named directions pinned around the viewer, and the skew that maps the sensor's yaw to a
// room azimuth.
//
//   room = norm(yaw + skew)
//   skew = norm(known.az - yawNow)
object Spots {
    private const val D2R = 0.017453292519943295

    data class One(val id: String, val az: Double, val alt: Double, val text: String, val extra: String = "")

    // The room azimuth for a sensor yaw under the given skew.
    fun room(yaw: Double, skew: Double): Double = Geo.norm(yaw + skew)

    // The skew implied by a spot with a known azimuth and the current yaw.
    fun skew(known: One, yawNow: Double): Double = Geo.norm(known.az - yawNow)

    // Great-circle distance between two directions, in degrees.
    fun apart(az1: Double, alt1: Double, az2: Double, alt2: Double): Double {
        val a1 = alt1 * D2R
        val a2 = alt2 * D2R
        val g = Math.sin(a1) * Math.sin(a2) + Math.cos(a1) * Math.cos(a2) * Math.cos((az1 - az2) * D2R)
        return Math.acos(g.coerceIn(-1.0, 1.0)) / D2R
    }

    data class Pick(val one: One, val off: Double)

    // The spot nearest the aim within `within` degrees, or null. The held spot gets `slack`
    // degrees of extra radius and counts as `slack` closer, so the current pick sticks.
    fun pick(
        list: List<One>,
        az: Double,
        alt: Double,
        within: Double = 6.0,
        held: String? = null,
        slack: Double = 3.0,
    ): Pick? {
        var best: Pick? = null
        for (s in list) {
            val off = apart(az, alt, s.az, s.alt)
            val r = if (s.id == held) within + slack else within
            if (off > r) continue
            val score = if (s.id == held) off - slack else off
            if (best == null || score < if (best.one.id == held) best.off - slack else best.off) {
                best = Pick(s, off)
            }
        }
        return best
    }

    // One spot per line, fields tab-separated; flat keeps those separators out of a field.
    private fun flat(s: String): String = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim()

    fun write(list: List<One>): String = list.joinToString("\n") { s ->
        arrayOf(flat(s.id), "".format(Locale.US, s.az), "".format(Locale.US, s.alt), flat(s.text), flat(s.extra)).joinToString("\t")
    }

    fun read(text: String?): List<One> = (text ?: "").split(*charArrayOf()).mapNotNull { line ->
        val f = line.split(*charArrayOf())
        if (f.size < 4) return@mapNotNull null
        val az = f.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
        val alt = f.getOrNull(2)?.toDoubleOrNull() ?: return@mapNotNull null
        if (f[0].isBlank() || alt < -90 || alt > 90) null
        else One(f[0], Geo.norm(az), alt, f[3], if (4 <= f.lastIndex) f[4] else "")
    }

    // One spot per id, most recent wins.
    fun put(list: List<One>, one: One): List<One> = list.filterNot { it.id == one.id } + one

    fun drop(spots: List<One>, id: String): List<One> = spots.filterNot { it.id == id }

    // Six random characters from an alphabet without look-alikes (no i, l, o, 0 or 1).
    fun id(pick: (Int) -> Int = { (Math.random() * it).toInt() }): String =
        (1..6).map { "abcdefghjkmnpqrstuvwxyz23456789"[pick(31)] }.joinToString("")

    // A hint of how far to turn and tilt toward `one`; offsets under four degrees are left out.
    fun toward(az: Double, alt: Double, one: One): String {
        var dx = Geo.norm(one.az - az)
        if (dx > 180) dx -= 360
        val dy = one.alt - alt
        val say = ArrayList<String>()
        if (Math.abs(dx) >= 4) say.add(( if (dx > 0) "" else "") + "".format(Math.abs(dx)))
        if (Math.abs(dy) >= 4) say.add(( if (dy > 0) "" else "") + "".format(Math.abs(dy)))
        return if (say.isEmpty()) "" else say.joinToString("")
    }

    // Reports `seen` once it has stayed the same for at least `ms`.
    class Dwell(private val ms: Long = 450) {
        private var id: String? = null
        private var since = 0L
        fun feed(t: Long, seen: String?): String? {
            if (seen != id) { id = seen; since = t }
            return if (seen != null && t - since >= ms) seen else null
        }
        fun clear() {
            id = null
        }
    }

    // Latches the dwelled-on id and fires it on a YES nod while the latch is fresh and the
    // cooldown since the last firing has passed; a NO nod clears the latch.
    class Glance(private val latchMs: Long = 1500, private val coolMs: Long = 2500, dwellMs: Long = 450) {
        private var ready: String? = null
        private var readyAt = 0L
        private val dwell = Dwell(dwellMs)
        private var firedAt = Long.MIN_VALUE / 2
        fun armed(t: Long): String? = ready?.takeIf { t - readyAt <= latchMs && t - firedAt >= coolMs }
        // Returns the fired id, or null.
        fun feed(t: Long, seen: String?, sign: Nod.Sign?): String? {
            dwell.feed(t, seen)?.let { ready = it; readyAt = t }
            if (sign == Nod.Sign.NO) { ready = null; return null }
            if (sign != Nod.Sign.YES) return null
            val a = armed(t) ?: return null
            firedAt = t; ready = null; dwell.clear()
            return a
        }
    }
}
