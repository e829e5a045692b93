/*
 * Bridges an activity and a wrist device over broadcasts that require one permission. Incoming
 * gesture words are parsed into Do values and delivered only to a focused, non-finishing activity,
 * while shown sends a short head and line back out. The function returned by listen is the only
 * way its receiver is unregistered, so callers must keep it and call it. picked and clean prepare
 * text for shown.
 */
package com.garritec.kit

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlin.concurrent.thread

/** Wrist gestures in, shown text out, over permission-protected broadcasts. */
object Wrist {
    const val KEY = "com.garritec.WRIST"       // extra "do": "ok" | "tap" | "next" | "prev" | "hold" | "menu" | "back"
    const val SHOWN = "com.garritec.WRIST_SHOWN" // extras "head" and "line"
    const val PERM = "com.garritec.permission.SHARE"

    enum class Do { OK, NEXT, PREV, HOLD, BACK }

    /** Maps a gesture word to a [Do]; an unknown word gives null. */
    fun parse(s: String): Do? = when (s.trim().lowercase()) {
        "ok", "tap" -> Do.OK
        "next" -> Do.NEXT
        "prev" -> Do.PREV
        "hold", "menu" -> Do.HOLD
        "back" -> Do.BACK
        else -> null
    }

    /**
     * parse(word(d)) returns d for every value, so this is the word to send for an action.
     */
    fun word(d: Do) = d.name.lowercase()

    /** Listen for wrist gestures on this activity; the returned function unregisters the receiver.
     *  After registering, a background thread pokes Phone's provider with "linked". */
    fun listen(a: Activity, run: (Do) -> Unit): () -> Unit {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                // A missing extra or an unknown word is silently dropped.
                val d = parse(i?.getStringExtra("do") ?: "") ?: return
                // only act while this activity is in front and focused
                if (a.isFinishing || !a.hasWindowFocus()) return
                // Exceptions from the callback are swallowed so they never escape onReceive.
                try { run(d) } catch (_: Throwable) {}
            }
        }
        try {
            val f = IntentFilter(KEY)
            // From API 33 an export flag is required; exported here means other apps can deliver,
            // but only senders holding PERM.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) a.registerReceiver(r, f, PERM, null, Context.RECEIVER_EXPORTED)
            else a.registerReceiver(r, f, PERM, null)
        } catch (_: Throwable) { return { } }
        // The provider call runs off the main thread, and its failures are ignored.
        thread(name = "glim-wrist-wake") { try { a.contentResolver.call(Phone.DOOR, "linked", null, null) } catch (_: Throwable) {} }
        return { try { a.unregisterReceiver(r) } catch (_: Throwable) {} }
    }

    /** Broadcasts the cleaned head and line to holders of [PERM]; failures are ignored. */
    fun shown(ctx: Context, head: String, line: String) {
        try {
            // The PERM argument limits delivery to receivers holding that permission.
            ctx.sendBroadcast(Intent(SHOWN)
                .putExtra("head", clean(head)).putExtra("line", clean(line)), PERM)
        } catch (_: Throwable) {}
    }

    /** The first line marked with "▸", without the marker and trimmed; empty if there is none. */
    fun picked(body: String): String =
        body.lineSequence().firstNotNullOfOrNull { l -> l.trimStart().takeIf { it.startsWith("▸") } }
            ?.trimStart()?.removePrefix("▸")?.trim().orEmpty()

    /** One line, leading marker symbols stripped, at most 40 characters. */
    fun clean(s: String) = s.replace('\n', ' ').trim().trimStart('◆', '▲', '●', ' ').trim().take(40)
}
