/*
 * Provides spherical geometry on lat/lon points: haversine distance, initial bearing and snapping
 * a point onto a polyline, plus spoken wording for distances and compass directions. nearest
 * projects onto one leg in a flat local approximation. offLine and snap run nearest over every leg
 * and measure the result with meters, and snap also sums leg lengths to turn the foot into an
 * arc-length position. pointAt and heading walk the same summed lengths the other way, so an along
 * value from snap can be passed straight to them. Bearings are normalized with norm and compared
 * through delta.
 */
package com.garritec.kit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 위치 기하 — 거리·방위·선 위 스냅.
 *
 * 좌표는 WGS84 lat/lon(deg), 거리는 meter, 방위는 도(0=북, 시계방향).
 */
object Geo {

    /** 위도/경도(도) 한 점. */
    data class At(val lat: Double, val lon: Double)

    const val R = 6_371_008.8  // 지구 평균 반지름(m)

    private const val D2R = PI / 180.0
    private const val R2D = 180.0 / PI

    /** 두 지점 사이 거리(m). haversine. */
    fun meters(a: At, b: At): Double {
        val dLat = (b.lat - a.lat) * D2R
        val dLon = (b.lon - a.lon) * D2R
        val la1 = a.lat * D2R
        val la2 = b.lat * D2R
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(la1) * cos(la2) * (sin(dLon / 2) * sin(dLon / 2))
        // min(1.0, …) keeps the asin argument in range when rounding pushes h slightly above 1 for
        // nearly antipodal points.
        val c = 2.0 * asin(min(1.0, sqrt(h)))
        return R * c
    }

    /** 시작점에서 끝점을 향하는 초기 방위(0~360, 북=0 시계방향). */
    fun bearing(a: At, b: At): Double {
        val la1 = a.lat * D2R
        val la2 = b.lat * D2R
        val dLon = (b.lon - a.lon) * D2R
        val y = sin(dLon) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
        // atan2 returns -180..180, and norm shifts negative results, so -90 becomes 270 (west).
        return norm(atan2(y, x) * R2D)
    }

    /**
     * 점 p에서 선분 (a→b)에 내린 수선 발 + t∈[0,1].
     * 좌표는 위도 평균 기준 등거리원통(equirectangular) 평면 근사로 계산 — 위도/경도를
     * 같은 자 위에 올려놓고 수선 발을 구해 다시 위경도로 되돌린다.
     * 선분이 점(a==b)이면 수선 t=0, q=a.
     */
    fun nearest(p: At, a: At, b: At): Pair<At, Double> {
        val lat0 = (a.lat + b.lat) / 2
        // Longitude is scaled by the cosine of the mean latitude so that east and north distances
        // share one scale. At 60° a degree of longitude counts as half a degree.
        val k = cos(lat0 * D2R)               // 경도 눌림 보정(위도 평균)
        val ax = a.lon * k; val ay = a.lat
        val bx = b.lon * k; val by = b.lat
        val px = p.lon * k; val py = p.lat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        if (len2 == 0.0) return a to 0.0
        // t is clamped so the foot stays on the segment. A point beyond b snaps to b with t=1.
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val qx = ax + t * dx; val qy = ay + t * dy
        return At(qy, qx / k) to t
    }

    /**
     * 점 p에서 선까지의 최단 거리(m) — 선을 이루는 모든 leg에서
     * 수선 발까지의 거리 중 최솟값. 빈 선이면 Double.MAX_VALUE.
     */
    fun offLine(p: At, line: List<At>): Double {
        if (line.isEmpty()) return Double.MAX_VALUE
        // A single vertex is treated as a plain point.
        if (line.size == 1) return meters(p, line[0])
        var best = Double.MAX_VALUE
        for (i in 0 until line.size - 1) {
            val q = nearest(p, line[i], line[i + 1]).first
            val d = meters(p, q)
            if (d < best) best = d
        }
        return best
    }

    /**
     * 선(polyline) 위 스냅 결과: 누적 호 길이, 선까지의 거리, 소속 leg(line[leg]→line[leg+1]).
     */
    data class Spot(val along: Double, val off: Double, val leg: Int)

    /**
     * 점을 선에 스냅 — 가장 가까운 leg의 수선 발로 그 선에서의 호 길이 위치를 낸다.
     * 꼭짓점이 2개 미만이면 along=0, off=첫 점까지 거리(빈 선이면 Double.MAX_VALUE).
     */
    fun snap(p: At, line: List<At>): Spot {
        if (line.size < 2) {
            return Spot(0.0, if (line.isEmpty()) Double.MAX_VALUE else meters(p, line[0]), 0)
        }
        var best = Spot(0.0, Double.MAX_VALUE, 0)
        var cum = 0.0
        for (i in 0 until line.size - 1) {
            val seg = meters(line[i], line[i + 1])
            val (q, t) = nearest(p, line[i], line[i + 1])
            val off = meters(p, q)
            // Strict < keeps the earlier leg on ties. Example: with legs of 100 m and 50 m and the
            // foot halfway along the second leg, along = 100 + 0.5×50 = 125.
            if (off < best.off) best = Spot(cum + t * seg, off, i)
            cum += seg
        }
        return best
    }

    /** 선의 총 길이(m) — leg 들의 합. */
    fun length(line: List<At>): Double {
        var t = 0.0
        for (i in 0 until line.size - 1) t += meters(line[i], line[i + 1])
        return t
    }

    /** 호 길이 along 위치의 점(선 끝을 넘으면 마지막 꼭짓점, 빈 선이면 null). */
    fun pointAt(line: List<At>, along: Double): At? {
        if (line.isEmpty()) return null
        if (along <= 0) return line[0]
        var cum = 0.0
        for (i in 0 until line.size - 1) {
            val seg = meters(line[i], line[i + 1])
            // Example: with legs of 100 m and 50 m and along = 120, the second leg matches with t
            // = 0.4. The point is then interpolated linearly in degrees.
            if (cum + seg >= along) {
                // A zero-length leg from duplicate vertices would divide by zero, so its start
                // point is returned instead.
                val t = if (seg == 0.0) 0.0 else (along - cum) / seg
                val la = line[i].lat + t * (line[i + 1].lat - line[i].lat)
                val lo = line[i].lon + t * (line[i + 1].lon - line[i].lon)
                return At(la, lo)
            }
            cum += seg
        }
        return line.last()
    }

    /**
     * 호 길이 along 지점에서 "조금 앞(+look m)" 까지의 방위(도, 0=북시계).
     *
     * 두 표본(p1=along, p2=along+look)이 0.5m 미만으로 붙어 있으면 null.
     */
    fun heading(line: List<At>, along: Double, look: Double = 15.0): Double? {
        if (line.size < 2) return null
        val a = pointAt(line, along) ?: return null
        // Past the end of the line, pointAt clamps to the last vertex, so near the end the
        // look-ahead distance shrinks.
        val b = pointAt(line, along + look) ?: line.last()
        // At the very end both samples coincide, and null is returned instead of a meaningless
        // bearing.
        if (meters(a, b) < 0.5) return null
        return bearing(a, b)
    }

    // ── 사람 입말 ────────────────────────────────────────────────────────────

    /**
     * 미터를 어림한 말로 — 10m 미만은 5m 단위, 1km 미만은 10m 단위, 그 위는 km.
     */
    fun say(m: Double): String = when {
        m < 0 -> "0 m"
        // Values are truncated down to a multiple of 5, so 7.9 m says "5 m" and 3 m says "0 m".
        m < 10 -> "${((m / 5).toInt()) * 5} m"          // 5m 단위
        // Adding 5 before truncating rounds to the nearest ten, so 14 → 10, 15 → 20 and 995 →
        // "1000 m".
        m < 1000 -> "${(((m + 5) / 10).toInt()) * 10} m" // 10m 단위
        m < 10_000 -> "%.1f km".format(m / 1000)
        else -> "${(m / 1000).toInt()} km"
    }

    /** 방위를 여덟 칸 말로. */
    fun compass(deg: Double): String {
        val names = listOf("북", "북동", "동", "남동", "남", "남서", "서", "북서")
        // Adding 22.5 centers each 45° sector on its name. For example, 350 gives 372.5/45 = 8,
        // and 8 % 8 = 0, which is north.
        val i = ((norm(deg) + 22.5) / 45.0).toInt() % 8
        return names[i]
    }

    // ── 방위 수학 ────────────────────────────────────────────────────────────

    /** 두 방위의 차(-180~180, 양수=시계방향). */
    fun delta(from: Double, to: Double): Double {
        // Kotlin's % keeps the dividend's sign, so d lands in (-360, 360) before folding. From 350
        // to 10 gives -340, which folds to +20.
        var d = (to - from) % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }

    /** 두 방위가 within 도 안에 든다. */
    fun near(a: Double, b: Double, within: Double): Boolean = abs(delta(a, b)) <= within

    fun norm(deg: Double): Double {
        // Under the same sign rule, -30 % 360 is -30, which is shifted to 330.
        val d = deg % 360.0
        return if (d < 0.0) d + 360.0 else d
    }
}
