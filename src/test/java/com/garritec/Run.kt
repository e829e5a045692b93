/*
 * The start command's host: runs one activity (Cue's MainActivity, or the class named by -Dlens)
 * inside Robolectric for a person at a terminal. It prints what the screen shows (head, the visible
 * rows with the current one marked ">", foot, and any new toast), then reads lines: a key name
 * (ENTER, DPAD_RIGHT, BACK, …) is pressed through the window's callback as a hardware key is,
 * "HOLD [KEY]" holds it for 700 ms, "DOUBLE [KEY]" taps it twice, anything else is typed into the
 * focused field. The stand-ins of the hosts the kit talks to are started first.
 */
package com.garritec

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Run {

    @Test fun run() {
        Stands.start()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(System.getProperty("lens") ?: "com.garritec.cue.MainActivity") as Class<Activity>
        val a = Robolectric.buildActivity(cls).setup().get()
        val input = System.`in`.bufferedReader()
        while (true) {
            idle(1000)
            println(screen(a))
            if (a.isFinishing) { println("(끝)"); return }
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: return
            act(a, line)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val r = JUnitCore.runClasses(Run::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }

        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /** Lets real time pass for background threads, idling the main looper, until [ok] or [ms]. */
        fun until(ms: Long = 10_000, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!ok() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(50) }
        }

        /** Gives the device a speech recognition service, as Robolectric has none. */
        fun recognizer(a: android.content.Context) = shadowOf(a.packageManager).addResolveInfoForIntent(
            android.content.Intent(android.speech.RecognitionService.SERVICE_INTERFACE),
            android.content.pm.ResolveInfo().apply { serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } })

        /** A key name such as ENTER, or null when the word names no key. */
        fun code(name: String): Int? = KeyEvent.keyCodeFromString("KEYCODE_$name").takeIf { it > 0 }

        /** Down, then up after [ms], through the window's callback. */
        fun press(a: Activity, code: Int, ms: Long = 0) {
            val t = SystemClock.uptimeMillis()
            a.window.callback.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            if (ms > 0) idle(ms)
            a.window.callback.dispatchKeyEvent(KeyEvent(t, t + ms, KeyEvent.ACTION_UP, code, 0))
        }

        fun act(a: Activity, line: String) {
            val w = line.split(' ').filter { it.isNotEmpty() }
            val key = code(w.getOrNull(1) ?: "DPAD_CENTER")
            when {
                w.isEmpty() -> {}
                w[0] == "HOLD" && key != null -> press(a, key, 700)
                w[0] == "DOUBLE" && key != null -> { press(a, key); idle(100); press(a, key) }
                w.size == 1 && code(w[0]) != null -> press(a, code(w[0])!!)
                else -> (a.window.decorView.findFocus() as? EditText)?.apply { append(if (text.isEmpty()) line else "\n" + line) }
            }
        }

        private var toast: CharSequence? = null

        /** What the screen shows, as text: head, visible rows (">" on the bold one), foot. */
        fun screen(a: Activity): String {
            fun byName(n: String) = a.resources.getIdentifier(n, "id", a.packageName).let { if (it == 0) null else a.findViewById<TextView>(it) }
            val head = byName("head"); val foot = byName("foot")
            val out = StringBuilder("── ${head?.text ?: ""}\n")
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
                if (v !is TextView || v === head || v === foot) return
                val title = v === byName("title")
                val t = if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else v.text.toString()
                val bold = v !is EditText && !title && v.typeface?.style == Typeface.BOLD && v.text.isNotEmpty()
                for (l in t.split('\n')) out.append(if (bold) "> " else "  ").append(l).append('\n')
            }
            walk(a.findViewById<View>(android.R.id.content)!!)
            out.append("── ${foot?.text ?: ""}")
            val t = ShadowToast.getTextOfLatestToast()
            if (t != null && t != toast) { toast = t; out.append("\n(알림) $t") }
            return out.toString()
        }
    }
}
