/*
 * Gathers the wearer's position from the glasses' own GPS or network providers and from a content
 * provider on the HUD side, then picks one to report. start registers location updates and begins
 * a main-thread poll that reads the provider every two seconds. Both paths end in tell, which asks
 * now for the chosen fix and calls back only when it differs from the last one told. Non-saved
 * fixes are written to shared preferences for saved to return later. stop undoes all of it, and
 * the poll keeps rescheduling itself until stop runs.
 */
package com.garritec.kit

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentProviderClient
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 내 자리를 모아 두는 곳.
 *
 * 들어오는 건 두 갈래다.
 *  - Location: 이 안경에 위치 장치가 있으면.
 *  - ContentProvider: HUD 의 위치 공급자가 걸어 둔 창구를 읽는다.
 * 마지막으로 알린 자리는 저장해 두었다가 다른 자리가 없을 때 쓴다.
 */
class Spot(private val ctx: Context) {

    companion object {
        private const val KEEP = "spot"

        /** HUD 의 위치 공급자가 붙여 둔 경로다. */
        val PHONE: Uri = Uri.parse("content://com.garritec.hud.spot/now")

        private const val POLL_MS = 2_000L
    }

    /**
     * 휴대폰 쪽 공급자에서 자리를 한 번 바로 읽는다. 5분보다 오래된 자리나
     * 읽지 못한 경우는 null.
     */
    fun peek(): Fix? = try {
        // This goes through the resolver directly rather than the held client, so it works whether
        // or not start has run. A fix counts only if its time is less than 300,000 ms behind the
        // current clock.
        ctx.contentResolver.query(PHONE, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) Fix.read(c.getString(0), Fix.From.PHONE) else null
        }?.takeIf { System.currentTimeMillis() - it.ms < 300_000L }
    } catch (_: Exception) {
        null
    }

    /** 모인 자리 가운데 고른 하나. 없으면 null. */
    fun now(): Fix? = Fix.pick(listOfNotNull(ownFix, phone, saved()), System.currentTimeMillis())

    /** 저장해 둔 마지막 자리. */
    fun saved(): Fix? = Fix.read(keep.getString(KEEP, null), Fix.From.SAVED)

    /** 자리를 직접 안 쥐고 있을 때, 무엇을 어떻게 켜면 되는지. */
    fun why(): String = when {
        // Order matters here: a live link is reported before the onboard case, so glasses that
        // have their own location device still show the phone hint while linked.
        linked -> "휴대폰에서 자리를 기다리는 중입니다. 휴대폰의 HUD 커넥터에서 '위치 같이 쓰기'를 켜 주세요"
        onboard -> "아직 내 자리를 못 찾았습니다. 하늘이 보이는 데서 잠시 기다려 주세요"
        else -> "이 안경에는 위치 장치가 없습니다. 안경과 휴대폰에 HUD 커넥터를 깔면 휴대폰의 자리를 빌려 씁니다"
    }

    private val keep: SharedPreferences by lazy {
        ctx.getSharedPreferences("glim-kit", Context.MODE_PRIVATE)
    }

    private var ownFix: Fix? = null     // 이 안경이 스스로 찾은 자리
    private var phone: Fix? = null     // HUD 가 공급하는 휴대폰 자리

    private var onFix: ((Fix) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var locationManager: LocationManager? = null
    private var client: ContentProviderClient? = null
    private var tries = 0
    private var told: Fix? = null   // 마지막으로 알린 자리

    /** 이 안경에 위치 공급자가 있나. */
    var onboard = false
        private set

    /** 휴대폰의 HUD 공급자에 붙어 있나. */
    var linked = false
        private set

    private fun tell() {
        val f = now() ?: return                       // 아무 데도 없을 때 — 적을 것도 돌릴 것도 없다
        // Repeats are skipped, so a two-second poll does not call back with the same fix every
        // round. stop clears told so that a fresh start reports again.
        if (f == told) return
        told = f
        // A fix that came from storage is not written back over itself.
        if (f.from != Fix.From.SAVED) keep.edit().putString(KEEP, f.write()).apply()
        onFix?.invoke(f)
    }

    private fun fix(l: Location): Fix {
        // This is the reading's age in milliseconds on the elapsed-realtime clock. A reading taken
        // 3 s ago gives 3,000, so its time becomes now minus 3,000. A negative age is clamped to
        // zero so the time never lands after now.
        val age = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000
        // Accuracy falls back to 50.0 when the location reports none.
        return Fix(
            Geo.At(l.latitude, l.longitude),
            if (l.hasAccuracy()) l.accuracy.toDouble() else 50.0,
            System.currentTimeMillis() - age.coerceAtLeast(0L),
            Fix.From.GLASSES,
        )
    }

    private val listener = LocationListener { l ->
        ownFix = fix(l)
        tell()
    }

    private val poll = object : Runnable {
        override fun run() {
            pull()
            // The poll reschedules after every pull, so it runs until stop removes it from the
            // main handler.
            mainHandler.postDelayed(this, POLL_MS)
        }
    }

    /**
     * 자리 듣기를 시작한다. 알릴 자리가 바뀌면 [onFix] 를 부른다.
     */
    @SuppressLint("MissingPermission")
    fun start(onFix: (Fix) -> Unit) {
        // Any earlier listener, poll and connection are cleared first, so calling start twice does
        // not register twice.
        stop()
        this.onFix = onFix

        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager = lm
                for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    if (p !in lm.allProviders) continue
                    onboard = true
                    lm.getLastKnownLocation(p)?.let {
                        // Between the GPS and network last-known readings, whichever has the later
                        // time is kept.
                        fix(it).also { f -> if (ownFix == null || f.ms > ownFix!!.ms) ownFix = f }
                    }
                    lm.requestLocationUpdates(p, 1000L, 1f, listener, Looper.getMainLooper())
                }
            } catch (_: Exception) {}
        }

        tries = 0
        // The first pull runs at once on the caller's thread. Because tries is zero, it tries to
        // connect immediately.
        poll.run()
    }

    /**
     * 휴대폰 쪽 공급자에서 자리를 읽는다. 붙어 있지 않으면 열 번에 한 번만 붙여
     * 보고, 읽다 실패하면 연결을 접어 다음에 다시 잇는다.
     */
    private fun pull() {
        if (client == null) {
            // While unconnected, only every tenth poll tries to connect (tries 0, 10, 20…). At 2 s
            // per poll that is one attempt every 20 s.
            if (tries++ % 10 != 0) return
            client = try {
                ctx.contentResolver.acquireUnstableContentProviderClient(PHONE)
            } catch (_: Exception) { null }
            linked = client != null
            if (client == null) {
                tell()            // 연결이 없어도 다른 자리는 알린다
                return
            }
        }
        var bad = false
        try {
            client!!.query(PHONE, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) Fix.read(c.getString(0), Fix.From.PHONE)?.let { phone = it }
                // 비어 있으면 손대지 않는다.
            }
        } catch (_: Exception) {
            bad = true
        }
        // A failed read closes the client and marks it unlinked. tries is not reset, so the next
        // connect attempt waits for the next multiple of ten.
        if (bad) {
            try { client?.close() } catch (_: Exception) {}
            client = null
            linked = false
        }
        tell()
    }

    fun stop() {
        mainHandler.removeCallbacks(poll)
        // Each release is wrapped on its own so that one failure does not skip the rest.
        try { locationManager?.removeUpdates(listener) } catch (_: Exception) {}
        try { client?.close() } catch (_: Exception) {}
        locationManager = null
        client = null
        linked = false
        onFix = null
        told = null
    }
}
