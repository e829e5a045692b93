/*
 * Computes where the Sun, the Moon and five planets appear in the sky for a UT time in
 * milliseconds, which days converts to days since J2000.0. For the Sun and planets, helio solves a
 * Kepler orbit from slowly drifting mean elements, and Earth's vector is subtracted to make the
 * result geocentric. toEq then rotates these ecliptic vectors into right ascension and
 * declination; the Moon uses a short periodic series instead. look turns equatorial coordinates
 * into azimuth and altitude for a latitude and east-positive longitude, and riseSet, sunAt and
 * noon sample it over 24 hours from a given midnight.
 */
package com.garritec.kit

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 천문 계산 — 외부 의존성 없는 순수 천체역학.
 * 평균 궤도 요소(J2000) + 케플러 방정식으로 해·달·5대 행성의 적경·적위를 구하고,
 * GMST로 지평좌표(방위각·고도)로 변환.
 */
object Sky {
    private const val D2R = PI / 180
    private const val R2D = 180 / PI
    private const val TILT = 23.43928                        // 황도경사(평균)

    /** 적도좌표 */
    data class Eq(val ra: Deg, val dec: Deg)
    /** 지평좌표 */
    data class Look(val az: Deg, val alt: Deg)

    /** 행성 — say = 한글명 */
    enum class Planet(val say: String) {
        MERCURY("수성"), VENUS("금성"), MARS("화성"), JUPITER("목성"), SATURN("토성")
    }

    private fun sinDeg(d: Deg) = sin(d * D2R)
    private fun cosDeg(d: Deg) = cos(d * D2R)

    /** 그리니치 평균 항성시(도) */
    fun gmst(days: Double): Deg = Geo.norm(280.46061837 + 360.98564736629 * days)

    /** 적도좌표 → 지평좌표 */
    fun look(eq: Eq, lat: Double, lon: Double, days: Double): Look {
        // The hour angle is local sidereal time (GMST plus east longitude) minus the right
        // ascension.
        val ha = Geo.norm(gmst(days) + lon - eq.ra)
        // The clamp keeps rounding just past ±1 from making asin return NaN.
        val alt = asin((sinDeg(lat) * sinDeg(eq.dec) +
            cosDeg(lat) * cosDeg(eq.dec) * cosDeg(ha)).coerceIn(-1.0, 1.0)) * R2D
        // atan2 measures azimuth from south, and adding 180 makes it measured from north. Example:
        // an object on the meridian (ha 0) with declination below the latitude gives atan2(0,
        // positive) = 0, so the azimuth is 180, due south.
        val az = Geo.norm(atan2(sinDeg(ha), cosDeg(ha) * sinDeg(lat) -
            tan(eq.dec * D2R) * cosDeg(lat)) * R2D + 180)
        return Look(az, alt)
    }

    /**
     * turn first rotates the ecliptic vector about the ecliptic pole; the tilt rotation about x
     * then gives equatorial axes.
     */
    private fun toEq(x0: Double, y0: Double, z: Double, turn: Deg = 0.0): Eq {
        val x = cosDeg(turn) * x0 - sinDeg(turn) * y0
        val y = sinDeg(turn) * x0 + cosDeg(turn) * y0
        val ye = cosDeg(TILT) * y - sinDeg(TILT) * z
        val ze = sinDeg(TILT) * y + cosDeg(TILT) * z
        // Declination comes from atan2 over the horizontal length, so the input need not be a unit
        // vector, and planet vectors in AU work directly.
        return Eq(Geo.norm(atan2(ye, x) * R2D), atan2(ze, sqrt(x * x + ye * ye)) * R2D)
    }

    /** 행성공전 평균 궤도 요소 (a, e, i, L, ϖ, Ω — 값과 세기당 변화율) */
    private class Orbit(
        val a: DoubleArray,
        val e: DoubleArray,
        val i: DoubleArray,
        val L: DoubleArray,
        val wb: DoubleArray,
        val node: DoubleArray
    )

    private fun helio(el: Orbit, days: Double): DoubleArray {
        /**
         * t is Julian centuries, and each element is its J2000 value plus its rate times t.
         */
        val t = days / 36525
        val a = el.a[0] + el.a[1] * t
        val e = el.e[0] + el.e[1] * t
        val i = el.i[0] + el.i[1] * t
        val L = el.L[0] + el.L[1] * t
        val wb = el.wb[0] + el.wb[1] * t
        val node = el.node[0] + el.node[1] * t
        /**
         * The argument of perihelion is the longitude of perihelion minus the node.
         */
        val w = wb - node
        var M = Geo.norm(L - wb)
        /**
         * The mean anomaly is moved into the range -180..180 before it is converted to radians.
         */
        if (M > 180) M -= 360
        M *= D2R
        var E = M + e * sin(M)
        /**
         * Eight Newton steps on E - e·sin E = M start from M + e·sin M. With e = 0 the start
         * already equals M and every correction is zero.
         */
        repeat(8) { E -= (E - e * sin(E) - M) / (1 - e * cos(E)) }
        /**
         * These are orbital-plane coordinates with the Sun at the focus and x toward perihelion,
         * in the units of a.
         */
        val xv = a * (cos(E) - e)
        val yv = a * sqrt(1 - e * e) * sin(E)
        /**
         * Rotating by perihelion argument, inclination and node gives heliocentric ecliptic x, y,
         * z.
         */
        val x = (cosDeg(w) * cosDeg(node) - sinDeg(w) * sinDeg(node) * cosDeg(i)) * xv +
            (-sinDeg(w) * cosDeg(node) - cosDeg(w) * sinDeg(node) * cosDeg(i)) * yv
        val y = (cosDeg(w) * sinDeg(node) + sinDeg(w) * cosDeg(node) * cosDeg(i)) * xv +
            (-sinDeg(w) * sinDeg(node) + cosDeg(w) * cosDeg(node) * cosDeg(i)) * yv
        val z = sinDeg(w) * sinDeg(i) * xv + cosDeg(w) * sinDeg(i) * yv
        return doubleArrayOf(x, y, z)
    }

    // 지구 궤도 — 태양 위치와 행성의 지심변환에 공용
    private val EARTH = Orbit(
        a = doubleArrayOf(1.00000261, 0.00000562),
        e = doubleArrayOf(0.01671123, -0.00004392),
        i = doubleArrayOf(-0.00001531, -0.01294668),
        L = doubleArrayOf(100.46457166, 35999.37244981),
        wb = doubleArrayOf(102.93768193, 0.32327364),
        node = doubleArrayOf(0.0, 0.0)
    )

    // 수성·금성·화성·목성·토성 — 평균 궤도 요소
    private val ORBITS: Map<Planet, Orbit> = mapOf(
        Planet.MERCURY to Orbit(doubleArrayOf(0.38709927, 0.00000037), doubleArrayOf(0.20563593, 0.00001906),
            doubleArrayOf(7.00497902, -0.00594749), doubleArrayOf(252.25032350, 149472.67411175),
            doubleArrayOf(77.45779628, 0.16047689), doubleArrayOf(48.33076593, -0.12534081)),
        Planet.VENUS to Orbit(doubleArrayOf(0.72333566, 0.00000390), doubleArrayOf(0.00677672, -0.00004107),
            doubleArrayOf(3.39467605, -0.00078890), doubleArrayOf(181.97909950, 58517.81538729),
            doubleArrayOf(131.60246718, 0.00268329), doubleArrayOf(76.67984255, -0.27769418)),
        Planet.MARS to Orbit(doubleArrayOf(1.52371034, 0.00001847), doubleArrayOf(0.09339410, 0.00007882),
            doubleArrayOf(1.84969142, -0.00813131), doubleArrayOf(-4.55343205, 19140.30268499),
            doubleArrayOf(-23.94362959, 0.44441088), doubleArrayOf(49.55953891, -0.29257343)),
        Planet.JUPITER to Orbit(doubleArrayOf(5.20288700, -0.00011607), doubleArrayOf(0.04838624, -0.00013253),
            doubleArrayOf(1.30439695, -0.00183714), doubleArrayOf(34.39644051, 3034.74612775),
            doubleArrayOf(14.72847983, 0.21252668), doubleArrayOf(100.47390909, 0.20469106)),
        Planet.SATURN to Orbit(doubleArrayOf(9.53667594, -0.00125060), doubleArrayOf(0.05386179, -0.00050991),
            doubleArrayOf(2.48599187, 0.00193609), doubleArrayOf(49.95424423, 1222.49362201),
            doubleArrayOf(92.59887831, -0.41897216), doubleArrayOf(113.66242448, -0.28867794))
    )

    /** 해의 적도좌표 */
    fun sun(days: Double): Eq {
        val s = helio(EARTH, days)
        // Negating Earth's heliocentric vector gives the Sun's direction as seen from Earth.
        return toEq(-s[0], -s[1], -s[2], turn(days))
    }

    /** 행성 위치 (지심좌표) */
    fun planet(p: Planet, days: Double): Eq {
        val e = helio(EARTH, days)
        // Every Planet value has an entry in ORBITS, so the !! holds for all five.
        val h = helio(ORBITS[p]!!, days)
        // Planet minus Earth gives the geocentric vector.
        return toEq(h[0] - e[0], h[1] - e[1], h[2] - e[2], turn(days))
    }

    /**
     * 달 — 황경·황위의 주요 주기항만 쓴 근사.
     */
    fun moon(days: Double): Eq {
        val t = days / 36525
        // The longitude is a mean longitude growing linearly with t plus six periodic terms, all
        // in degrees.
        val lng = 218.32 + 481267.881 * t + 6.29 * sinDeg(135 + 477198.87 * t) -
            1.27 * sinDeg(259.3 - 413335.36 * t) + 0.66 * sinDeg(235.7 + 890534.22 * t) +
            0.21 * sinDeg(269.9 + 954397.74 * t) - 0.19 * sinDeg(357.5 + 35999.05 * t) -
            0.11 * sinDeg(186.5 + 966404.03 * t)
        val lat = 5.13 * sinDeg(93.3 + 483202.02 * t) + 0.28 * sinDeg(228.2 + 960400.89 * t) -
            0.28 * sinDeg(318.3 + 6003.15 * t) - 0.17 * sinDeg(217.6 - 407332.21 * t)
        // The longitude and latitude become a unit ecliptic vector, which toEq turns without a
        // turn rotation.
        return toEq(cosDeg(lat) * cosDeg(lng), cosDeg(lat) * sinDeg(lng), sinDeg(lat))
    }

    /** 달의 지평좌표 — 지평 시차(~0.95°)만큼 고도를 낮춰 보정 */
    fun moonLook(lat: Double, lon: Double, days: Double): Look {
        val l = look(moon(days), lat, lon, days)
        // The lowering scales with cos(alt): 0.95° at the horizon, none at the zenith, and about
        // 0.82° at an altitude of 30°.
        return Look(l.az, l.alt - cosDeg(l.alt) * 0.95)
    }

    /** 두 천체(적도좌표) 사이 각거리(도) */
    fun apart(a: Eq, b: Eq): Deg = acos((sinDeg(a.dec) * sinDeg(b.dec) +
        cosDeg(a.dec) * cosDeg(b.dec) * cosDeg(a.ra - b.ra)).coerceIn(-1.0, 1.0)) * R2D

    /** 두 지평좌표 사이 각거리(도) */
    fun apart(a: Look, b: Look): Deg = acos((sinDeg(a.alt) * sinDeg(b.alt) +
        cosDeg(a.alt) * cosDeg(b.alt) * cosDeg(a.az - b.az)).coerceIn(-1.0, 1.0)) * R2D

    /** 달 위상 — (조도 0..1, 차오르는 중인지) */
    fun moonLit(days: Double): Pair<Double, Boolean> {
        // For elongation 90° the lit fraction (1 − cos)/2 is 0.5; at 180° it is 1.
        val elong = apart(sun(days), moon(days))
        // The phase counts as waxing when the sign of Geo.delta from the Sun's RA to the Moon's RA
        // is positive.
        val waxing = Geo.delta(sun(days).ra, moon(days).ra) > 0
        return ((1 - cosDeg(elong)) / 2) to waxing
    }

    /** 달 위상 이름 — 8상 한글 */
    fun moonName(days: Double): String {
        val (lit, waxing) = moonLit(days)
        // The extremes are checked first. Example: lit 0.5 while waxing skips the first three
        // branches and returns "상현달".
        return when {
            lit < 0.03 -> "그믐·삭"
            lit > 0.97 -> "보름달"
            lit < 0.35 -> if (waxing) "초승달" else "그믐달"
            lit < 0.65 -> if (waxing) "상현달" else "하현달"
            else -> if (waxing) "차오르는 달" else "기우는 달"
        }
    }

    /** 세차 — J2000 적도좌표를 days일 뒤의 적도좌표로 근사 */
    fun precess(eq: Eq, days: Double): Eq {
        // t is in years. The RA rate is in seconds of time per year, times 15 for arcseconds,
        // divided by 3600 for degrees.
        val t = days / 365.25
        val ra = eq.ra + (1.336 * sinDeg(eq.ra) * tan(eq.dec * D2R) + 3.075) * t * 15.0 / 3600.0
        // Example: ra 0, dec 0 over one year moves the RA by 0.0128° and the declination by
        // 0.0056°.
        val dec = eq.dec + 20.04 * cosDeg(eq.ra) * t / 3600.0
        return Eq(Geo.norm(ra), dec)
    }

    /** 일출·일몰 — 자정부터 24시간 (지평선: 대기굴절·시반경 보정 0.833°). 없으면 null */
    fun riseSet(lat: Double, lon: Double, midnight: Long): Pair<Long?, Long?> {
        // Adding 0.833 moves the horizon threshold to zero, so a rise or set is a sign change.
        var prev = look(sun(days(midnight)), lat, lon, days(midnight)).alt + 0.833
        var rise: Long? = null
        var set: Long? = null
        var t = midnight + 120_000
        while (t <= midnight + 86_400_000) {
            val now = look(sun(days(t)), lat, lon, days(t)).alt + 0.833
            if (prev < 0 && now >= 0 && rise == null)
                // The time is linearly interpolated between 2-minute samples. Example: prev −0.2
                // and now 0.3 give a fraction of 0.4, which is 48,000 ms after the earlier sample.
                rise = t - 120_000 + (120_000 * (-prev / (now - prev))).toLong()
            // A rise is kept only once, but a set is overwritten, so the last set of the day wins.
            // Either stays null when the Sun never crosses the horizon.
            if (prev >= 0 && now < 0) set = t - 120_000 + (120_000 * (prev / (prev - now))).toLong()
            prev = now; t += 120_000
        }
        return rise to set
    }

    /**
     * 태양이 지정 방위각을 지나는 순간과 고도.
     * 없으면 null.
     */
    fun sunAt(azimuth: Deg, lat: Double, lon: Double, midnight: Long): Pair<Long, Deg>? {
        fun look(t: Long): Look = look(sun(days(t)), lat, lon, days(t))
        var prev = look(midnight)
        var ms = midnight
        while (ms < midnight + 86_400_000L) {
            val next = ms + 120_000L
            val now = look(next)
            val a = Geo.delta(azimuth, prev.az)
            val b = Geo.delta(azimuth, now.az)
            // The signed difference must go from ≤0 to >0. The b − a < 10 limit rejects the jump
            // where the difference wraps around, and now.alt > 0 keeps only crossings above the
            // horizon.
            if (a <= 0 && b > 0 && b - a < 10 && now.alt > 0) {
                val t = (-a / (b - a))
                // The first match returns a time and an altitude, both linearly interpolated.
                return (ms + (120_000L * t).toLong()) to (prev.alt + t * (now.alt - prev.alt))
            }
            prev = now; ms = next
        }
        return null
    }

    /** 남중 — 자정부터 24시간 스캔으로 최고 고도 탐색 */
    fun noon(lat: Double, lon: Double, midnight: Long): Pair<Long, Deg> {
        var best = midnight to -90.0
        var ms = midnight
        while (ms < midnight + 86_400_000) {
            val l = look(sun(days(ms)), lat, lon, days(ms))
            // Sampling is once a minute, and the strict > keeps the earliest minute among equal
            // maxima.
            if (l.alt > best.second) best = ms to l.alt
            ms += 60_000
        }
        return best
    }

    /** 세차로 인한 황경 회전각(도) */
    private fun turn(days: Double): Double = days * 1.396971 / 36525.0

    /** UT 밀리초 → J2000.0 기준 일수 */
    fun days(ms: Long): Double = ms / 86_400_000.0 + 2_440_587.5 - 2_451_545.0
}
