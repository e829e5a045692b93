/*
 * Converts azimuth/altitude sky directions into 3D unit vectors and builds everything else on
 * them: angular distance and turn hints in guide, screen projection through a camera basis in Eye,
 * border arrows for off-screen targets, and sampled great-circle paths in arc. Eye fixes its
 * forward vector, focal length and right/up axes at construction, so a new Eye is needed whenever
 * yaw, pitch, roll, screen size or Fit changes. Its at, off and edge all use those same axes,
 * which keeps projected points and edge arrows consistent with each other.
 */
package com.garritec.kit

import kotlin.math.*

// World — sky-direction math: turn hints, great-circle paths, and projecting directions onto the screen.
// Pure math here, so it stays testable and the views stay dumb.
object World {
    data class Dir(val az: Double, val alt: Double)   // degrees; azimuth 0 = north, clockwise
    data class P(val x: Float, val y: Float)
    data class Edge(val x: Float, val y: Float, val angle: Float)   // where to stand, and which way to point

    private const val D2R = PI / 180.0

    // unit vector: x east (sin az), y north (cos az), z up (sin alt)
    private fun vec(azimuth: Double, altitude: Double): DoubleArray {
        val az = azimuth * D2R
        val alt = altitude * D2R
        return doubleArrayOf(sin(az) * cos(alt), cos(az) * cos(alt), sin(alt))
    }

    // Spoken hint for turning from one direction to another; "there" once within `near` degrees.
    fun guide(from: Dir, to: Dir, near: Double = 4.0): String {
        val a = vec(from.az, from.alt); val b = vec(to.az, to.alt)
        // The angle comes from the dot product of the two unit vectors; coerceIn stops rounding
        // from pushing acos outside -1..1, where it would return NaN.
        val angle = acos((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]).coerceIn(-1.0, 1.0)) / D2R
        if (angle <= near) return "거기입니다"
        val turn = Geo.delta(from.az, to.az)
        val rise = to.alt - from.alt
        val parts = ArrayList<String>()
        // Components under 3° are dropped. With the default near of 4, a target 2.9° right and
        // 2.9° up at the horizon is about 4.1° away, so both parts are dropped and the arrival
        // phrase is returned anyway.
        if (abs(turn) >= 3.0) parts.add((if (turn > 0.0) "오른쪽 " else "왼쪽 ") + Math.round(abs(turn)) + "°")
        if (abs(rise) >= 3.0) parts.add((if (rise > 0.0) "위로 " else "아래로 ") + Math.round(abs(rise)) + "°")
        return parts.joinToString(" · ").ifEmpty { "거기입니다" }
    }

    // ── viewpoint ──
    // fov is how much sky the screen diagonal spans (degrees); pitch0 is added to the phone's pitch.
    data class Fit(val fov: Double = 25.0, val pitch0: Double = 0.0)

    class Eye(yaw: Double, pitch: Double, roll: Double,
              val w: Float, val h: Float, fit: Fit = Fit()) {
        /**
         * The forward vector uses the raw pitch, so it can pass the zenith even though look clamps
         * its altitude.
         */
        private val f = vec(yaw, pitch + fit.pitch0)
        /**
         * Focal length is in pixels: half the screen diagonal over tan(fov/2), with fov clamped to
         * 5..120. For 1080x1920 at fov 25, that is 1101.5 / 0.2217 ≈ 4969.
         */
        val focal = hypot(w.toDouble(), h.toDouble()) / 2 / tan((fit.fov.coerceIn(5.0, 120.0)) / 2 * D2R)
        // Where the eye is looking, altitude clamped to -90..+90.
        val look = Dir(Geo.norm(yaw), (pitch + fit.pitch0).coerceIn(-90.0, 90.0))

        private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
            a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]
        )
        private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

        // camera basis: r is screen-right, u is screen-up; roll turns the horizontal axis about the forward axis
        private val r: DoubleArray
        private val u: DoubleArray
        init {
            // This is the horizontal right-hand vector for the heading: yaw 0 gives east, and yaw
            // 90 gives south.
            val side = doubleArrayOf(cos(yaw * D2R), -sin(yaw * D2R), 0.0)
            val rl = roll * D2R
            val turned = cross(side, f)
            // With roll 0, r is just side. The roll term rotates r around f within the plane
            // perpendicular to f, and u is then taken from r and f, so the two axes stay
            // perpendicular.
            r = DoubleArray(3) { side[it] * cos(rl) - turned[it] * sin(rl) }
            u = cross(r, f)
        }

        // Half-diagonal field angle plus a 2° margin.
        val reach = Math.toDegrees(atan(hypot(w.toDouble(), h.toDouble()) / 2 / focal)) + 2.0

        // screen position of a sky direction, or null if it's too far off the forward axis
        fun at(d: Dir): P? {
            val p = vec(d.az, d.alt)
            val depth = dot(p, f)
            // A depth below 0.1 means more than about 84° off axis, or behind the eye; dividing by
            // it would give huge or mirrored coordinates.
            if (depth < 0.1) return null
            return P((w / 2 + focal * dot(p, r) / depth).toFloat(),
                     (h / 2 - focal * dot(p, u) / depth).toFloat())  // screen y is down
        }

        fun inside(p: P, margin: Float = 0f) =
            p.x >= -margin && p.x <= w + margin && p.y >= -margin && p.y <= h + margin

        // Angle from the eye's heading, in degrees.
        fun off(d: Dir) = acos(dot(vec(d.az, d.alt), f).coerceIn(-1.0, 1.0)) / D2R

        // Where an off-screen direction meets the screen border: the direction projected on the camera
        // axes (r is screen-right, u is screen-up), scaled to the inset screen rect. Null if already visible.
        fun edge(d: Dir, inset: Float): Edge? {
            if (at(d)?.let { inside(it) } == true) return null    // the eye can already see it
            val p = vec(d.az, d.alt)
            // Depth is ignored here, so even directions behind the eye still get an arrow
            // direction. A direction exactly on or opposite the axis defaults to pointing right.
            var ux = dot(p, r); var uy = -dot(p, u)       // flip to screen y, which points down
            if (abs(ux) < 1e-6 && abs(uy) < 1e-6) { ux = 1.0; uy = 0.0 }
            val hw = w / 2 - inset; val hh = h / 2 - inset
            val sx = if (abs(ux) < 1e-9) Double.MAX_VALUE else hw / abs(ux)
            val sy = if (abs(uy) < 1e-9) Double.MAX_VALUE else hh / abs(uy)
            // The ray from the center is scaled until it first hits the inset rectangle. With
            // w=1000, h=2000, inset 50, ux=0.6 and uy=0.8: sx=750 and sy=1187.5, so the point is
            // (950, 1600) at 53.1°, measured clockwise from screen-right.
            val t = minOf(sx, sy)
            return Edge(
                (w / 2 + t * ux).toFloat(),
                (h / 2 + t * uy).toFloat(),
                Math.toDegrees(atan2(uy, ux)).toFloat(),
            )
        }
    }

    // Points along the great circle from a to b, about stepDeg apart (just the two ends when they are close).
    fun arc(a: Dir, b: Dir, stepDeg: Double = 4.0): List<Dir> {
        val u = vec(a.az, a.alt); val v = vec(b.az, b.alt)
        val d = acos((u[0]*v[0] + u[1]*v[1] + u[2]*v[2]).coerceIn(-1.0, 1.0))
        // The epsilon keeps exact multiples from rounding up. A 12° gap with a 4° step gives 3
        // steps, which is 4 points.
        val steps = ceil(d / D2R / stepDeg - 1e-9).toInt().coerceAtLeast(1)
        if (steps == 1 || d < 1e-9) return listOf(a, b)
        return (0..steps).map { i ->
            val t = i.toDouble() / steps
            val s = sin(d)
            // These are spherical interpolation weights, so every point lies on the great circle
            // between the two ends.
            val wa = sin((1 - t) * d) / s; val wb = sin(t * d) / s
            val x = u[0] * wa + v[0] * wb; val y = u[1] * wa + v[1] * wb; val z = u[2] * wa + v[2] * wb
            // atan2(x, y) undoes vec's layout (x east, y north) and recovers the azimuth.
            Dir(Geo.norm(Math.toDegrees(atan2(x, y))), Math.toDegrees(asin(z.coerceIn(-1.0, 1.0))))
        }
    }
}
