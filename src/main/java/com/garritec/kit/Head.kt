/*
 * Turns phone sensor events into a head orientation (yaw, pitch, roll) and delivers it through
 * callbacks, using the richest sensor source the device has. start must come first: it stops any
 * earlier registration, loads the stored axes, registers sensors and sets kind, fused and
 * hasCompass. onSensorChanged later reads those fields to decide which events produce a look.
 * Accelerometer events always update the raw and smoothed gravity, and the gyroscope path cannot
 * integrate yaw until that smoothed gravity exists. learn and forget replace the axes used by
 * every later conversion and persist them in shared preferences.
 */
package com.garritec.kit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

/**
 * Head orientation from whichever sensors the phone has.
 *
 * Order: TYPE_GAME_ROTATION_VECTOR first (no north), then ROTATION_VECTOR, then GYRO+ACCEL
 * (relative yaw), then ACCEL-only (tilt, no yaw).
 *
 * The learned [axes] are applied on every path, through `Pose.look(m, axes)` and `Pose.tilt(down, axes)`.
 */
class Head(private val ctx: Context) : SensorEventListener {

    private val sm by lazy { ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    // Prefs are opened lazily, on first use.
    private val keep by lazy { ctx.getSharedPreferences("glim-kit", Context.MODE_PRIVATE) }

    /** Device-to-world axes. Changed by [learn], [forget] and the stored value read in [start]. */
    var axes: Pose.Axes = Pose.Axes.DEFAULT; private set

    /** Latest raw accelerometer reading, device frame (before axes). */
    @Volatile
    var up: Pose.V = Pose.V(0.0, 1.0, 0.0); private set
    /**
     * Null until the first accelerometer reading after start, and reset again by stop, so the gyro
     * path stays silent until then.
     */
    private var grav: Pose.V? = null

    /** Smoothed gravity, or [up] before the first reading. */
    val gravity: Pose.V get() = grav ?: up
    /**
     * Yaw accumulated on the gyro path only; stop does not reset it, so a restart continues from
     * the last integrated heading.
     */
    private var yaw = 0.0
    /**
     * Sensor timestamp of the previous gyro event; 0 means no previous sample, so the first event
     * after start only records it and adds nothing to yaw.
     */
    private var lastGyro = 0L
    var hasCompass = false; private set
    /** Last ROTATION_VECTOR yaw reported with at least medium accuracy; `null` until then and after [stop]. */
    @Volatile var north: Double? = null; private set
    /**
     * True when either rotation-vector sensor exists; the accelerometer then never produces a look
     * by itself.
     */
    private var fused = false
    var kind: String = ""; private set   // "회전 센서" · "자이로" · "가속도만" · "센서 없음"

    /**
     * Both callbacks are cleared by stop, so events that arrive after unregistering deliver
     * nothing.
     */
    private var onRaw: ((Pose.V, Long) -> Unit)? = null
    private var onLook: ((Pose.Look, Long) -> Unit)? = null

    /**
     * Reused 3x3 rotation matrix buffer that getRotationMatrixFromVector fills; both
     * rotation-vector branches share it.
     */
    private val m = FloatArray(9)

    /**
     * Registers with the best available sensors. Returns `false`, and [onLook] never fires,
     * when there is not even an accelerometer.
     *
     * @param fast `SENSOR_DELAY_GAME` when `true`, `SENSOR_DELAY_UI` otherwise.
     * @param onRaw Raw accelerometer readings (device frame, before axes).
     * @param onLook Orientation, with `SystemClock.elapsedRealtime()` at delivery.
     */
    fun start(
        fast: Boolean = true,
        onRaw: ((Pose.V, Long) -> Unit)? = null,
        onLook: (Pose.Look, Long) -> Unit,
    ): Boolean {
        // Stopping first unregisters every earlier sensor, so a second start never
        // double-registers this listener.
        stop()
        // If the stored string is absent or Pose.Axes.read returns null, the current axes stay
        // unchanged.
        Pose.Axes.read(keep.getString("axes", null))?.let { axes = it }
        this.onLook = onLook
        this.onRaw = onRaw
        val delay = if (fast) SensorManager.SENSOR_DELAY_GAME else SensorManager.SENSOR_DELAY_UI
        val game = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val rot = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // The accelerometer is registered whenever it exists, because it feeds gravity for the
        // gyro path, the raw callback and the tilt-only path.
        if (accel != null) sm.registerListener(this, accel, delay)

        fused = game != null || rot != null
        // Example: a phone with a gyroscope and an accelerometer but no rotation vectors picks the
        // gyroscope. A gyroscope without an accelerometer falls through to the no-sensor case.
        val pick = when {
            game != null -> game to "회전 센서"
            rot != null -> rot to "회전 센서"
            gyro != null && accel != null -> gyro to "자이로"
            accel != null -> null to "가속도만"   // accelerometer is already registered above
            else -> null
        }
        if (pick != null) {
            pick.first?.let { sm.registerListener(this, it, delay) }
            kind = pick.second
        } else {
            kind = "센서 없음"
            return false
        }
        // With a magnetometer, ROTATION_VECTOR also runs beside GAME_ROTATION_VECTOR, for north only.
        if (mag != null && rot != null && game != null) sm.registerListener(this, rot, SensorManager.SENSOR_DELAY_UI)
        // hasCompass does not need the game sensor; with only ROTATION_VECTOR registered, north
        // comes from the same events that deliver the look.
        hasCompass = mag != null && rot != null
        return true
    }

    fun stop() {
        try { sm.unregisterListener(this) } catch (_: Exception) {}
        onLook = null; onRaw = null
        // Dropping grav makes the gyro path wait for a fresh accelerometer reading. Zeroing
        // lastGyro keeps the time gap across a restart out of the yaw integral.
        lastGyro = 0L; grav = null; north = null
    }

    /**
     * Learns the axes from an upright and a down gravity reading and stores them.
     * Returns `false`, changing nothing, when `Pose.learn` rejects the pair.
     */
    fun learn(upright: Pose.V, down: Pose.V): Boolean {
        val a = Pose.learn(upright, down) ?: return false
        axes = a
        // apply writes in the background; the in-memory axes are already in use from the line
        // before.
        keep.edit().putString("axes", a.write()).apply()
        return true
    }

    /** Back to the default axes; the stored ones are dropped. */
    fun forget() {
        axes = Pose.Axes.DEFAULT
        keep.edit().remove("axes").apply()
    }

    override fun onSensorChanged(e: SensorEvent) {
        // The delivered time is elapsedRealtime in milliseconds, while the gyro integral uses each
        // event's own nanosecond timestamp.
        val ts = SystemClock.elapsedRealtime()
        when (e.sensor.type) {
            // Gyro path: yaw integrated around gravity, tilt from smoothed gravity.
            Sensor.TYPE_GYROSCOPE -> {
                val down = grav ?: return
                val w = Pose.V(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
                if (lastGyro != 0L)
                    // Example: a turn rate of 0.5 with events 20,000,000 ns apart adds 0.5 × 0.02
                    // = 0.01 to yaw before Geo.norm wraps the sum.
                    yaw = Geo.norm(yaw + Pose.turnRate(w, down) * (e.timestamp - lastGyro) / 1e9)
                lastGyro = e.timestamp
                val (pitch, roll) = Pose.tilt(down, axes)
                onLook?.invoke(Pose.Look(yaw, pitch, roll), ts)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                val a = Pose.V(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
                // Exponential smoothing gives each new reading 10%; a step from 0 to 10 reads 1.0,
                // then 1.9, then 2.71.
                up = a; grav = grav?.let { it * 0.9 + a * 0.1 } ?: a
                onRaw?.invoke(a, ts)
                // fused is also false for the gyro kind, but that kind gets its look from
                // gyroscope events, so only the accelerometer-only kind passes this check.
                if (!fused && kind == "가속도만") {
                    // Accelerometer only: tilt without yaw.
                    val (pitch, roll) = Pose.tilt(grav ?: a, axes)
                    onLook?.invoke(Pose.Look(0.0, pitch, roll), ts)
                }
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(m, e.values)
                val look = Pose.look(m, axes)
                if (hasCompass && e.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) north = look.yaw
                // When a game rotation sensor exists, it alone delivers the look.
                if (sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) == null) onLook?.invoke(look, ts)
            }
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(m, e.values)
                onLook?.invoke(Pose.look(m, axes), ts)
            }
        }
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
