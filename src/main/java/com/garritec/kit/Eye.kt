/*
 * Opens one camera through Camera2 and keeps a capture session with two ImageReader surfaces. The
 * small YUV surface is fed by a repeating request, and center turns its frames into a Frame of
 * centre colour, centre brightness and a coarse brightness grid. The larger JPEG surface is used
 * only by shot. All camera and image callbacks run on a private HandlerThread, while every result,
 * readiness and failure callback is posted to the main thread. start must report ready before shot
 * works, and stop tears everything down and also runs at the beginning of start.
 */
package com.garritec.kit

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import kotlin.math.abs

/**
 * 눈. 카메라 프레임에서 화면 가운데의 색과 밝기를 뽑아내고, 한 장씩 찍기도 한다.
 * Camera2를 쓴다.
 */
class Eye(private val ctx: Context) {

    /**
     * SIG_W columns by SIG_H rows define the brightness grid, giving 48 cells in Frame.sig.
     */
    companion object {
        const val SIG_W = 8
        const val SIG_H = 6
    }

    /**
     * luma is the mean 0–255 Y value of the central box, and rgb is built from that mean and the
     * box's mean U and V. sig holds one mean Y per grid cell in row-major order, at index cy *
     * SIG_W + cx.
     */
    class Frame(val rgb: Tint.Rgb, val luma: Double, val sig: IntArray)

    /**
     * Volatile because watch may replace it from another thread while the frame listener reads it
     * on the handler thread.
     */
    @Volatile private var onFrame: ((Frame) -> Unit)? = null
    private var onLost: (() -> Unit)? = null
    private var cam: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var stills: ImageReader? = null      // 한 장 찍을 때 쓰는 표면
    private var frames: ImageReader? = null      // 실시간 색을 읽을 때 쓰는 표면
    private var thread: HandlerThread? = null
    private var bg: Handler? = null              // 내 HandlerThread 핸들러.
                                                 //   세션 콜백, 사진 콜백이 모두 여기서 돈다.
    @Volatile private var want: ((ByteArray) -> Unit)? = null  // 찍힌 걸 넘겨 받을 곳
    private var orient = 0             // JPEG가 똑바로 서게 회전할 각도
    private var openedAt = 0L          // 세션이 열린 시각
    private var lastFrame = 0L         // 마지막 프레임을 보낸 시각 — 너무 자주 UI로 올리지 않게 거른다
    private val ui = Handler(Looper.getMainLooper())  // 메인 스레드 핸들러

    /**
     * True only from onConfigured until stop, a disconnect or an error clears session.
     */
    val ready get() = session != null  // 이미 열려서 돌고 있는지

    /**
     * Swaps the live-frame callback without reopening the camera; with null, frames are still
     * acquired and closed but nothing is delivered.
     */
    fun watch(f: ((Frame) -> Unit)?) {
        onFrame = f
    }

    /** 면적이 area에 가장 가까운 크기. 없으면 640×480. */
    private fun pick(sizes: Array<Size>?, area: Int): Size {
        if (sizes.isNullOrEmpty()) return Size(640, 480)
        var best = sizes[0]
        // Linear scan for the smallest absolute area difference. For example, with 1280×720 and
        // 1600×1200 and area 1228800, the differences are 307200 and 691200, so 1280×720 wins.
        var bestAd = abs(best.width * best.height - area)
        for (i in 1 until sizes.size) {
            val s = sizes[i]
            val ad = abs(s.width * s.height - area)
            if (ad < bestAd) { best = s; bestAd = ad }  // 같은 차이면 앞의 것을 남긴다
        }
        return best
    }

    /**
     * 눈을 뜬다. 후면 카메라부터 찾는다. 없으면 첫 카메라.
     * onFrame: 실시간 프레임. lost: 연결이 끊겼을 때.
     * 성공하면 ready(), 실패하면 fail(이유)를 부른다.
     */
    fun start(onFrame: ((Frame) -> Unit)? = null, lost: (() -> Unit)? = null,
              ready: () -> Unit, fail: (String) -> Unit) {
        // Releases any previous camera, session and thread first, so calling start twice leaves
        // only one camera open.
        stop()
        this.onFrame = onFrame; this.onLost = lost
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Any exception while listing or querying cameras is treated the same as having no camera.
        val id = try {
            mgr.cameraIdList.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: mgr.cameraIdList.firstOrNull()
        } catch (e: Exception) { null }
        if (id == null) return fail("카메라가 없습니다")
        try {
            val chars = mgr.getCameraCharacteristics(id)
            orient = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            val stillSize = pick(map?.getOutputSizes(ImageFormat.JPEG), 1280 * 960)
            val frameSize = pick(map?.getOutputSizes(ImageFormat.YUV_420_888), 320 * 240)

            // Every listener and camera callback below runs on this thread's looper, and results
            // reach callers only through ui.
            val t = HandlerThread("glim-eye").apply { start() }
            thread = t
            val h = Handler(t.looper)
            bg = h

            // 한 장 찍는 표면
            stills = ImageReader.newInstance(stillSize.width, stillSize.height, ImageFormat.JPEG, 2).apply {
                // Copies the JPEG bytes out before closing the image, then hands them once to the
                // pending shot callback. Because want is cleared, a later still with no pending
                // shot is dropped.
                setOnImageAvailableListener({ r ->
                    val img = try { r.acquireLatestImage() } catch (_: Exception) { null }
                    if (img != null) {
                        val buf = img.planes[0].buffer
                        val b = ByteArray(buf.remaining())
                        buf.get(b)
                        img.close()
                        val cb = want
                        want = null
                        if (cb != null) ui.post { cb(b) }
                    }
                }, h)
            }

            // 실시간으로 색을 뽑는 표면
            frames = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ r ->
                    val img = try { r.acquireLatestImage() } catch (_: Exception) { null }
                    if (img != null) {
                        val cb = this@Eye.onFrame
                        val now = SystemClock.elapsedRealtime()
                        // Frames arriving within 100 ms of the last delivered one are skipped, so
                        // at most about ten Frames a second reach the UI. lastFrame is updated
                        // before center runs, so a frame that throws still counts.
                        if (cb != null && now - lastFrame >= 100) {
                            lastFrame = now
                            val f = try { center(img) } catch (_: Exception) { null }
                            if (f != null) ui.post { cb(f) }
                        }
                        // Every acquired image is closed whether delivered or not, since the
                        // reader holds at most two images at once.
                        img.close()
                    }
                }, h)
            }

            // Opening continues asynchronously: onOpened builds the session, and only after that
            // does ready fire.
            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(c: CameraDevice) { cam = c; begin(c, ready, fail) }
                override fun onDisconnected(c: CameraDevice) {   // 뽑혔거나 다른 앱이 가져감
                    // lost is reported only when a running session is cut off; a disconnect before
                    // configuration reports nothing.
                    val was = session != null
                    c.close(); cam = null; session = null
                    if (was) ui.post { this@Eye.onLost?.invoke() }
                }
                override fun onError(c: CameraDevice, e: Int) {
                    c.close(); cam = null; session = null
                    // e is the Camera2 error code, shown as-is in the message.
                    ui.post { fail("카메라를 열지 못했습니다 ($e)") }
                }
            }, h)
        } catch (se: SecurityException) { fail("카메라 권한이 없습니다")
        } catch (e: Exception) { fail("카메라를 열지 못했습니다") }
    }

    private fun begin(c: CameraDevice, ready: () -> Unit, fail: (String) -> Unit) {
        val stills = stills?.surface
        val frames = frames?.surface
        if (stills == null || frames == null) { ui.post { fail("카메라를 준비하지 못했습니다") }; return }
        try {
            @Suppress("DEPRECATION")
            c.createCaptureSession(listOf(stills, frames), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    try {
                        val req = c.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(frames)
                            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        }
                        // session and openedAt are set only after the repeating request starts, so
                        // ready and shot's delay both count from a running stream.
                        s.setRepeatingRequest(req.build(), null, bg)
                        session = s
                        openedAt = SystemClock.elapsedRealtime()
                        ui.post(ready)
                    } catch (e: Exception) { ui.post { fail("카메라를 준비하지 못했습니다") } }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    ui.post { fail("카메라를 준비하지 못했습니다") }
                }
            }, bg)
        } catch (e: Exception) { ui.post { fail("카메라를 준비하지 못했습니다") } }
    }

    /**
     * 한 장 찍는다.
     * 세션이 열린 뒤 700ms가 지나지 않았으면 그때까지 기다렸다가 찍는다.
     */
    fun shot(ok: (ByteArray) -> Unit, fail: (String) -> Unit) {
        // Snapshots the fields so that the delayed runnable uses the objects that existed when
        // shot was called.
        val c = cam; val s = session; val st = stills; val h = bg
        if (c == null || s == null || st == null || h == null) return fail("카메라가 아직 준비되지 않았습니다")

        val fire = Runnable {
            try {
                // Only one shot is pending at a time: a second shot before the first JPEG arrives
                // replaces want, and the first ok is then never called.
                want = ok
                val req = c.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(st.surface)
                    set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    set(CaptureRequest.JPEG_QUALITY, 85.toByte())
                    set(CaptureRequest.JPEG_ORIENTATION, orient)
                }
                s.capture(req.build(), object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureFailed(cs: CameraCaptureSession, r: CaptureRequest, f: CaptureFailure) {
                        want = null
                        ui.post { fail("찍지 못했습니다") }
                    }
                }, h)
            } catch (e: Exception) { want = null; ui.post { fail("찍지 못했습니다") } }
        }
        // For example, a shot called 250 ms after opening waits 450 ms; once 700 ms have passed it
        // runs at once on the handler thread.
        val wait = 700 - (SystemClock.elapsedRealtime() - openedAt)
        if (wait > 0) h.postDelayed(fire, wait) else h.post(fire)
    }

    /** YUV 프레임에서 가운데 칸의 평균 색과 밝기, 그리고 화면 전체의 밝기 지문을 뽑는다. */
    private fun center(img: Image): Frame {
        val rw = img.width; val rh = img.height
        // cw serves both as the central box width and as the grid cell width, since rw / 8 equals
        // rw / SIG_W.
        val cw = rw / 8
        val fw = cw.coerceAtLeast(4); val fh = (rh / 8).coerceAtLeast(4)
        // For a 320×240 frame: cw is 40, the box is 40×30, and it starts at (140, 105).
        val x0 = (rw - fw) / 2; val y0 = (rh - fh) / 2
        val y = img.planes[0]; val u = img.planes[1]; val v = img.planes[2]

        // 가운데 칸의 밝기 — 두 픽셀에 하나씩
        var sy = 0.0; var n = 0
        // Samples every second row and column; in the 320×240 example that is 15 rows by 20
        // columns, so n is 300.
        for (py in y0 until y0 + fh step 2) for (px in x0 until x0 + fw step 2) {
            sy += (y.buffer.get(py * y.rowStride + px * y.pixelStride).toInt() and 0xff).toDouble()
            n++
        }

        // 색차 평면은 가로세로 절반 해상도
        var su = 0.0; var sv = 0.0; var m = 0
        // Chroma coordinates are the luma box halved; the example reads rows 52 to 66 and columns
        // 70 to 89, again 300 samples.
        for (py in y0 / 2 until (y0 + fh) / 2) for (px in x0 / 2 until (x0 + fw) / 2) {
            su += (u.buffer.get(py * u.rowStride + px * u.pixelStride).toInt() and 0xff).toDouble()
            sv += (v.buffer.get(py * v.rowStride + px * v.pixelStride).toInt() and 0xff).toDouble()
            m++
        }
        val luma = if (n > 0) sy / n else 0.0

        // 화면 전체를 SIG_W×SIG_H 칸으로 나눈 칸별 평균 밝기
        val sig = IntArray(SIG_W * SIG_H)
        // Each cell samples rows and columns starting a sixth of the way into the cell, stepping
        // by a third. For a 40×40 cell that gives offsets 6, 19 and 32, nine samples in all.
        val ch = rh / SIG_H
        for (cy in 0 until SIG_H) for (cx in 0 until SIG_W) {
            var s0 = 0; var c0 = 0
            for (py in cy * ch + ch / 6 until (cy + 1) * ch step (ch / 3).coerceAtLeast(1))
                for (px in cx * cw + cw / 6 until (cx + 1) * cw step (cw / 3).coerceAtLeast(1)) {
                    s0 += y.buffer.get(py * y.rowStride + px * y.pixelStride).toInt() and 0xff
                    c0++
                }
            sig[cy * SIG_W + cx] = if (c0 > 0) s0 / c0 else 0
        }

        // When there are no chroma samples, U and V fall back to 128.
        return Frame(Tint.rgb(luma, if (m > 0) su / m else 128.0, if (m > 0) sv / m else 128.0), luma, sig)
    }

    fun stop() {
        // Callbacks are cleared first so that image and camera events arriving during teardown
        // find nothing to call. Each close is guarded so that one failure does not skip the rest.
        want = null; onFrame = null; onLost = null
        try { session?.close() } catch (_: Exception) {}
        try { cam?.close() } catch (_: Exception) {}
        try { stills?.close() } catch (_: Exception) {}
        try { frames?.close() } catch (_: Exception) {}
        session = null; cam = null; stills = null; frames = null
        // quitSafely lets messages already due on the thread run before the looper stops.
        try { thread?.quitSafely() } catch (_: Exception) {}
        thread = null; bg = null
    }
}
