/*
 * Learns a right/up/back basis from two gravity-like readings, then measures device orientation
 * against that basis. learn builds the basis by removing from the second sample its part along the
 * first. look turns the axes into world coordinates with a rotation matrix, and tilt projects
 * gravity onto them. Axes round-trips through a nine-number text form via write and read, and V
 * supplies the vector arithmetic.
 */
package com.garritec.kit

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Device orientation helpers: learns a basis (right, up, back) from two gravity-like samples,
 * then derives yaw/pitch/roll, tilt, lift and turn rate relative to that basis.
 */
object Pose {

    /**
     * Degrees per radian, used to turn every asin and atan2 result into degrees.
     */
    private const val R2D = 57.29577951308232

    /** Orthonormal basis: right, up and back axes in device coordinates. */
    data class Axes(val r: V, val u: V, val b: V) {
        fun write(): String = listOf(r, u, b).joinToString(" ") { "%.4f %.4f %.4f".format(Locale.ROOT, it.x, it.y, it.z) }
        companion object {
            val DEFAULT = Axes(r = V(1.0, 0.0, 0.0), u = V(0.0, 1.0, 0.0), b = V(0.0, 0.0, 1.0))
            fun read(s: String?): Axes? {
                // mapNotNull drops tokens that do not parse, including the empty ones between
                // repeated spaces, so only the count of parsed numbers is checked.
                val parts = s?.trim()?.split(' ')?.mapNotNull { it.toDoubleOrNull() } ?: return null
                if (parts.size != 9) return null
                return Axes(V(parts[0], parts[1], parts[2]), V(parts[3], parts[4], parts[5]), V(parts[6], parts[7], parts[8]))
            }
        }
    }

    /**
     * Builds a basis from two samples.
     *
     * @param upright reading while the device is upright — "up" direction
     * @param down    reading while the device is tilted down — "back" hint
     * @return [Axes], or null if a sample is zero or the two are nearly parallel
     */
    fun learn(upright: V, down: V): Axes? {
        val u = upright.unit()
        val d = down.unit()
        // unit returns the zero vector for near-zero input, so a length under 0.5 here means a
        // sample was zero.
        if (u.len() < 0.5 || d.len() < 0.5) return null
        // Keeps only the part of the tilted sample perpendicular to up, which makes back
        // orthogonal to up.
        val backPerp = d - u * d.dot(u)
        // Since both inputs are unit vectors, this length is the sine of the angle between the
        // samples, and 0.26 is about sin 15°.
        if (backPerp.len() < 0.26) return null  // ~15° tilt minimum
        val b = backPerp.unit()
        // u × b completes a right-handed set, and both factors are unit and perpendicular, so
        // unit() only absorbs rounding.
        return Axes(r = u.cross(b).unit(), u = u, b = b)
    }

    /** Yaw, pitch and roll in degrees. */
    data class Look(val yaw: Double, val pitch: Double, val roll: Double)

    /**
     * Derives orientation from a row-major 3×3 rotation matrix and the learned [Axes].
     * Pitch comes from the forward (negated back) axis, roll from the right axis; yaw from the forward axis,
     * or from the up axis when the forward axis is close to vertical.
     */
    fun look(m: FloatArray, ax: Axes = Axes.DEFAULT): Look {
        /** Row-major 3×3 matrix times vector. */
        fun world(v: V) = V(
            m[0] * v.x + m[1] * v.y + m[2] * v.z,
            m[3] * v.x + m[4] * v.y + m[5] * v.z,
            m[6] * v.x + m[7] * v.y + m[8] * v.z,
        )

        val backW = world(ax.b * -1.0)
        val upW   = world(ax.u)
        val rightW = world(ax.r)
        /**
         * Clamping keeps asin defined when rounding pushes z slightly past ±1.
         */
        val pitch = asin(backW.z.coerceIn(-1.0, 1.0)) * R2D
        val roll  = -asin(rightW.z.coerceIn(-1.0, 1.0)) * R2D
        /**
         * At |z| ≥ 0.9 (about 64° pitch), forward has little horizontal part for a heading, so up
         * is used instead and flipped when forward points upward.
         */
        val fwd = if (abs(backW.z) < 0.9) backW else if (backW.z < 0) upW else upW * -1.0
        /**
         * atan2(x, y) measures from +y toward +x, so forward (1, 0, 0) gives 90 before Geo.norm.
         */
        val yaw = Geo.norm(atan2(fwd.x, fwd.y) * R2D)
        return Look(yaw, pitch, roll)
    }

    /**
     * Projects gravity onto the axes to get pitch and roll in degrees.
     */
    fun tilt(gravity: V, ax: Axes = Axes.DEFAULT): Pair<Double, Double> {
        val g = gravity.unit()
        val along = g.dot(ax.b)
        val beside = g.dot(ax.r)
        val above = g.dot(ax.u)
        // With gravity along up, along and beside are 0, which gives pitch 0 and roll atan2(0, 1)
        // = 0.
        val pitch = -atan2(along, sqrt(above * above + beside * beside)) * R2D
        val roll  =  atan2(-beside, above) * R2D
        return pitch to roll
    }

    /** Acceleration along the gravity line minus gravity's magnitude. */
    fun lift(accel: V, gravity: V): Double = accel.dot(gravity.unit()) - gravity.len()

    /** Turning speed component around the gravity line (deg/s). */
    fun turnRate(gyro: V, gravity: V): Double = -gyro.dot(gravity.unit()) * R2D

    /** 3-element vector for sensor triads. */
    data class V(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: V) = V(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: V) = V(x - o.x, y - o.y, z - o.z)
        operator fun times(k: Double) = V(x * k, y * k, z * k)
        infix fun dot(o: V) = x * o.x + y * o.y + z * o.z
        infix fun cross(o: V) = V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
        fun len() = sqrt(dot(this))
        /**
         * Near-zero vectors become zero rather than being divided, so callers get zero dot
         * products instead of NaN.
         */
        fun unit(): V { val l = len(); return if (l < 1e-9) V(0.0, 0.0, 0.0) else this * (1.0 / l) }
    }
}
