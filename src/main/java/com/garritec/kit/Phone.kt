/*
 * Phone sends a deed to the paired phone through a content provider call, then polls the same
 * provider for the outcome. send first cancels any earlier poll, and that poll's callback is then
 * never invoked. A successful "send" call returns an id. A runnable on the main looper asks for
 * that id's result every 350 ms, starting after 250 ms. The runnable stops on an answer or after
 * WAIT_MS. The poll field is both the pending runnable and the busy flag, so it is cleared on
 * every exit path.
 */
package com.garritec.kit

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Phone bridge: sends a {@link Deed.One} to the linked phone through the
 *  content provider at [DOOR] and polls on the UI thread for the outcome. */
class Phone(private val ctx: Context) {
    private val ui = Handler(Looper.getMainLooper())
    private var poll: Runnable? = null
    val busy get() = poll != null

    /** whether the provider reports the phone as linked ("on"); null if the
     *  provider can't be reached or gives no answer */
    fun linked(): Boolean? = try {
        val res: Bundle? = ctx.contentResolver.call(DOOR, "linked", null, null)
        res?.getBoolean("on")
    } catch (_: Exception) { null }

    /** send a deed to the linked phone, cancelling any pending poll. Calls back
     *  with (ok, message) when the phone answers, on timeout ([NO_PHONE]), or at
     *  once if the send isn't accepted ([NO_HUD]). */
    fun send(deed: Deed.One, done: (ok: Boolean, msg: String) -> Unit) {
        cancel()
        val id: String? = try {
            val res: Bundle? = ctx.contentResolver.call(DOOR, "send", Deed.write(deed), null)
            res?.getString("id")
        } catch (_: Exception) { null }
        // A failed or unanswered send reports NO_HUD at once, on the caller's thread, and no poll
        // starts.
        if (id == null) { done(false, NO_HUD); return }
        val start = SystemClock.elapsedRealtime()
        val r = object : Runnable {
            override fun run() {
                // result is "1…" for success, followed by the message from index 2
                val s = try { ctx.contentResolver.call(DOOR, "result", id, null)?.getString("result") } catch (_: Exception) { null }
                // The first character selects success. The message skips the first two characters,
                // so "1 ok" yields (true, "ok").
                if (s != null) { poll = null; done(s.startsWith("1"), s.drop(2)); return }
                // The timeout counts from the send, so the last poll can run up to about 350 ms
                // past WAIT_MS.
                if (SystemClock.elapsedRealtime() - start > WAIT_MS) { poll = null; done(false, NO_PHONE); return }
                ui.postDelayed(this, 350)
            }
        }
        poll = r
        ui.postDelayed(r, 250)
    }
    /**
     * Removing the callback stops the poll before its next run, so done is never called for that
     * send.
     */
    fun cancel() { poll?.let { ui.removeCallbacks(it) }; poll = null }

    companion object {
        /**
         * These messages are shown to the user as done's message on the two failure paths.
         */
        const val NO_HUD = "휴대폰과 이어지지 않았습니다. 안경에 'HUD 커넥터', " +
            "휴대폰에 'HUD 커넥터 (휴대폰)'을 넣고, 안경 HUD 커넥터에 뜨는 QR 을 " +
            "휴대폰 앱으로 찍어 짝지어 주세요 (hud-apps.example 앱 모두 보기)"
        const val NO_PHONE = "휴대폰이 답하지 않습니다. " +
            "안경과 휴대폰이 같은 Wi-Fi(또는 휴대폰 핫스팟)인지, 휴대폰 " +
            "'HUD 커넥터 (휴대폰)' 앱이 켜져 있고 알림 읽기가 허용됐는지 보세요"
        val DOOR: Uri = Uri.parse("content://com.garritec.hud.phone")  // content provider of the phone link
        const val WAIT_MS = 25000L  // how long send() polls for the phone's answer
    }
}
