/*
 * Wraps an activity's existing layout in a HUD. A HudFrame is inserted behind the original
 * content. The header, footer and clock views are hidden while their text is mirrored into the
 * frame, and the remaining text views are restyled by their size. attach also replaces the window
 * callback with a proxy that turns touchpad motions, keys and wrist commands into gestures
 * reported through Hud.Touch, then replays them as plain D-pad key events to the original
 * callback. Tap state lives in locals captured by the proxy and by runnables posted to the main
 * looper. attach must run after the content view is set, because it reads the first child of
 * android.R.id.content.
 */
package com.garritec.kit

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlin.math.abs

object HudWrap {

    fun attach(a: Activity): HudFrame? {
        LensActivity.guard(a)
        // When crashNote returns a non-empty note, it is shown in a long toast before the layout
        // is touched.
        LensActivity.crashNote(a).takeIf { it.isNotEmpty() }?.let {
            Toast.makeText(a, "지난번에 멈췄습니다: $it", Toast.LENGTH_LONG).show()
        }
        val content = a.findViewById<FrameLayout>(android.R.id.content) ?: return null
        // Returns null, leaving the activity untouched, when there is no content container or it
        // has no child yet.
        val inner = content.getChildAt(0) ?: return null

        val head = a.attachId(inner, "head") as? TextView
        val foot = a.attachId(inner, "foot") as? TextView
        val title = a.attachId(inner, "title") as? TextView
        val clock  = a.attachId(inner, "clock")

        content.setBackgroundColor(Color.BLACK)
        inner.setBackgroundColor(Color.TRANSPARENT)

        val frame = HudFrame(a)
        // Index 0 puts the frame first in the FrameLayout's drawing order, so it sits behind the
        // original layout. The transparent background set on inner just above lets it show
        // through.
        content.addView(frame, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Any failure while reading the label leaves an empty string, so head falls back to ""
        // when the header view is missing or blank.
        val appName = try { a.packageManager.getApplicationLabel(a.applicationInfo).toString() } catch (_: Throwable) { "" }

        // 머릿줄·작업줄 글씨는 프레임이 그리고, 원래 뷰는 감춘 채 글이 바뀔 때마다 따라간다.
        frame.head = head?.text?.toString()?.takeIf { it.isNotBlank() } ?: appName
        frame.foot = Keys.holdWords(foot?.text?.toString() ?: "")
        // Blank header text falls back to the app label. hot is true when the text begins with ▲
        // after leading whitespace, for example "  ▲ alert".
        head?.apply { visibility = View.GONE; addTextChangedListener(watch { frame.head = it.takeIf { it.isNotBlank() } ?: appName; frame.hot = it.trimStart().startsWith("▲") }) }
        foot?.apply { visibility = View.GONE; addTextChangedListener(watch { frame.foot = Keys.holdWords(it) }) }
        clock?.visibility = View.GONE
        // 시계·머릿줄·작업줄이 다시 보이게 되어도 감춘다.
        for (old in listOfNotNull(head, foot, clock))
            // The global layout listener runs on every layout pass, so any code that makes these
            // views visible again is undone at the next pass.
            old.viewTreeObserver.addOnGlobalLayoutListener { if (old.visibility != View.GONE) old.visibility = View.GONE }

        val dp = a.resources.displayMetrics.density
        walk(inner) { v ->
            // 높이 4dp 이하의 맨 View(구분선)는 감춘다.
            val lp = v.layoutParams
            // The exact class check matches only plain View instances, never subclasses. With
            // density 2.75 the limit is (4*2.75).toInt()=11, so heights from 1 to 11 px are
            // hidden. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 fall outside the range.
            if (v.javaClass == View::class.java && lp != null &&
                lp.height in 1..(4 * dp).toInt()) {
                v.visibility = View.GONE
            }
            if (v is TextView && v !== head && v !== foot && v !== clock) {
                // 글자 크기는 *픽셀이 아니라 스케일 픽셀* 로 잰다.
                val sp = v.textSize / (a.resources.displayMetrics.density * a.resources.configuration.fontScale)
                when {
                    // The title is raised to at least 20 sp but is never shrunk. The title branch
                    // wins even when the title is 28 sp or larger.
                    v === title -> { v.typeface = Hud.bold; if (sp < 20f) v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f); v.setShadowLayer(10f, 0f, 0f, 0x666EF7A0) }
                    sp >= 28f -> { v.typeface = Hud.tech(a); v.letterSpacing = 0.04f; v.setShadowLayer(14f, 0f, 0f, 0x996EF7A0u.toInt()) }
                    else -> {
                        // 정렬 문자가 있으면 고정폭, 아니면 기본 글꼴.
                        v.face()
                        frame.track(v)
                        // Each text change re-picks the face and redraws the frame, because the
                        // frame tracks this view.
                        v.addTextChangedListener(watch { v.face(); frame.invalidate() })
                    }
                }
            }
        }

        // 창 콜백을 가로채 터치패드·키·손목 입력을 손짓으로 번역한다.
        try {
            // Any failure while installing the proxy is swallowed, leaving the original callback
            // in place, and attach still returns the frame.
            feel(a, frame, title)
        } catch (_: Throwable) {}

        // Captured once, so calls to onInsets that happen after setPadding do not feed the new
        // padding back in and make it grow.
        val side0 = inner.paddingLeft
        frame.onInsets = { top, bottom ->
            val pad = maxOf(side0, (Hud.unit(frame.width, frame.height) * 24f).toInt())
            inner.setPadding(pad, top, pad, bottom)
        }
        return frame
    }

    private fun Activity.attachId(v: View, n: String): View? {
        val id = resources.getIdentifier(n, "id", packageName)
        // getIdentifier returns 0 for an unknown name, so a missing id yields null rather than a
        // lookup of id 0.
        return if (id != 0) v.findViewById(id) else null
    }

    // ——— 입력 번역: 원래 창 콜백을 프록시로 감싸 손짓을 알리고 키 사건으로 넘긴다 ———
    private fun feel(a: Activity, frame: HudFrame, title: TextView?) {
        val win = a.window ?: return
        val orig = win.callback ?: return
        // downAt, tapCode and swallowing are shared across proxy calls and posted runnables. They
        // are safe to share only because all of these run on the main thread.
        var downAt = 0L
        val burst = Keys.Burst()
        val gate = Keys.TapGate()   // 누름·두 번 누름·밀기를 가린다.
        val ui = Handler(Looper.getMainLooper())
        var tapCode = 0
        var swallowing = false

        var padX = 0f; var padY = 0f; var padT = 0L

        // 터치패드·터치 내비게이션: 빠른 밀기=좌/우, 그 밖=확인.
        fun feelPad(ev: MotionEvent): Boolean {
            val src = ev.source
            val ptr = (src and InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD ||
                      (src and InputDevice.SOURCE_TOUCH_NAVIGATION) == InputDevice.SOURCE_TOUCH_NAVIGATION
            // Returning false lets the proxy pass the motion on to the original callback
            // unchanged.
            if (!ptr) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    padX = ev.x; padY = ev.y; padT = ev.eventTime
                    Hud.Touch.press()
                }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.x - padX
                    val dy = ev.y - padY
                    // 축마다 장치 크기에 견주어 더 많이 움직인 쪽을 고른다.
                    val swipe = abs(dx) / feelPadMin(ev, src, MotionEvent.AXIS_X) >= abs(dy) / feelPadMin(ev, src, MotionEvent.AXIS_Y)
                    val d = if (swipe) dx else dy
                    val big = feelPadMin(ev, src, if (swipe) MotionEvent.AXIS_X else MotionEvent.AXIS_Y)
                    val quick = ev.eventTime - padT < 700  // 밀기=빠름, 누름=머묾
                    // A fast release beyond the threshold gives FWD or PREV. On the Y axis, a
                    // downward move (positive dy) also counts as FWD. Anything slower than 700 ms,
                    // or shorter than the threshold, becomes a TAP.
                    val gest = when {
                        quick && d > big -> HudText.Gesture.FWD
                        quick && d < -big -> HudText.Gesture.PREV
                        else -> HudText.Gesture.TAP
                    }
                    Hud.Touch.fire(gest)
                    if (gest == HudText.Gesture.FWD) feelKey(orig, KeyEvent.KEYCODE_DPAD_RIGHT)
                    else if (gest == HudText.Gesture.PREV) feelKey(orig, KeyEvent.KEYCODE_DPAD_LEFT)
                    else feelKey(orig, KeyEvent.KEYCODE_DPAD_CENTER)
                }
                MotionEvent.ACTION_CANCEL -> Hud.Touch.release()
            }
            // Every touchpad or touch-navigation event is consumed here, including moves, so the
            // original callback never sees the raw motion.
            return true
        }

        val forward = Proxy.newProxyInstance(
            Window.Callback::class.java.classLoader, arrayOf(Window.Callback::class.java)
        ) { _, m, args ->
            if (m.name == "dispatchGenericMotionEvent" && args != null && args[0] is MotionEvent &&
                (try { feelPad(args[0] as MotionEvent) } catch (_: Throwable) { false })) return@newProxyInstance true
            if (m.name == "dispatchKeyEvent" && args != null && args[0] is KeyEvent) {
                val ev = args[0] as KeyEvent
                // 몰려온 사건 묶음은 통째로 버린다.
                if (!burst.accept(ev.keyCode, ev.action == KeyEvent.ACTION_DOWN, ev.repeatCount, ev.eventTime)) return@newProxyInstance true
                val isDown = ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0
                val isUp = ev.action == KeyEvent.ACTION_UP
                val act = try { Keys.meaning(ev) } catch (_: Throwable) { null }
                // 확인 키는 삼키고, 뗄 때 길게·두 번·한 번을 가려 다시 보낸다.
                if (act == Keys.Act.TAP && ev.keyCode != KeyEvent.KEYCODE_BACK) {
                    if (isDown) {
                        downAt = ev.eventTime
                        Hud.Touch.press()
                        swallowing = true
                    }
                    // swallowing makes sure an up is acted on only when its matching down was seen
                    // here.
                    if (isUp && swallowing) {
                        swallowing = false
                        // A press held at least holdMs is replayed as a hold, as a double tap is.
                        if (ev.eventTime - downAt >= Hud.Touch.holdMs || gate.double(ev.eventTime)) {
                            // 길게·두 번 누름은 오래 누름으로: 눌림을 바로, 뗌을 650ms 뒤에 보낸다.
                            Hud.Touch.fire(HudText.Gesture.HOLD)
                            val key = ev.keyCode; val t = SystemClock.uptimeMillis()
                            try { orig.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, key, 0)) } catch (_: Throwable) {}
                            // The up carries event time t+650 and is posted 650 ms later, so the
                            // receiver sees a press lasting 650 ms.
                            ui.postDelayed({ try { orig.dispatchKeyEvent(KeyEvent(t, t + 650, KeyEvent.ACTION_UP, key, 0)) } catch (_: Throwable) {} }, 650)
                        } else if (gate.tap(ev.eventTime)) {
                            tapCode = ev.keyCode
                            // A single tap is delayed by gate.waitMs and fires only if gate.due()
                            // still agrees then. tapCode holds the most recent code when the
                            // delayed runnable reads it.
                            ui.postDelayed({
                                if (gate.due()) {
                                    Hud.Touch.fire(HudText.Gesture.TAP)
                                    try { feelKey(orig, tapCode) } catch (_: Throwable) {}
                                }
                            }, gate.waitMs)
                        } else Hud.Touch.release()
                    }
                    return@newProxyInstance true
                }
                // A NEXT or PREV press accepted by gate.swipe releases the pressed touch state
                // before the gesture is reported below.
                if ((act == Keys.Act.NEXT || act == Keys.Act.PREV) && isDown && gate.swipe(ev.eventTime)) Hud.Touch.release()
                // 나머지 키는 손짓만 알리고 원래 콜백으로 넘긴다.
                try {
                    if (ev.keyCode == KeyEvent.KEYCODE_BACK) { if (isUp) Hud.Touch.fire(HudText.Gesture.BACK) }
                    else when (Keys.meaning(ev)) {
                        Keys.Act.TAP -> { if (isDown) { downAt = ev.eventTime; Hud.Touch.press() }; if (isUp) { Hud.Touch.fire(if (ev.eventTime - downAt >= Hud.Touch.holdMs) HudText.Gesture.HOLD else HudText.Gesture.TAP) } }
                        Keys.Act.NEXT -> if (isDown) Hud.Touch.fire(HudText.Gesture.FWD)
                        Keys.Act.PREV -> if (isDown) Hud.Touch.fire(HudText.Gesture.PREV)
                        else -> {}
                    }
                } catch (_: Throwable) {}
            }
            // 원래 콜백의 예외는 풀어서 다시 던진다. 다만 dispatch* 의 예외는 기록만 하고 처리한 것으로 돌려준다.
            try {
                // Every callback method, including events already used to report gestures, is
                // forwarded here with its original arguments.
                if (args == null) m.invoke(orig) else m.invoke(orig, *args)
            } catch (e: InvocationTargetException) {
                val inner = e.targetException ?: e
                // Only dispatch methods that return Boolean have their failure stored under "last"
                // in the glim.crash preferences, with the message cut to 90 characters. All other
                // failures rethrow the unwrapped cause.
                if (m.name.startsWith("dispatch") && m.returnType == Boolean::class.javaPrimitiveType) {
                    Log.e("glim", "손짓 처리에서 문제", inner)
                    try {
                        a.getSharedPreferences("glim.crash", Activity.MODE_PRIVATE).edit()
                            .putString("last", "손짓 처리 · ${inner.javaClass.simpleName}: ${(inner.message ?: "").take(90)}").apply()
                    } catch (_: Throwable) {}
                    true
                } else throw inner
            }
        }
        // The proxy implements only Window.Callback, so any code that casts the window callback to
        // a wider interface no longer sees the original object.
        win.callback = forward as Window.Callback

        // 손목 입력도 같은 키 사건으로 보내고, 잠시 뒤 보이는 화면을 손목에 알린다.
        val offWrist = Wrist.listen(a) { d ->
            ui.post {
                try {
                    when (d) {
                        Wrist.Do.OK -> { Hud.Touch.fire(HudText.Gesture.TAP); feelKey(orig, KeyEvent.KEYCODE_DPAD_CENTER) }
                        Wrist.Do.NEXT -> { Hud.Touch.fire(HudText.Gesture.FWD); feelKey(orig, KeyEvent.KEYCODE_DPAD_RIGHT) }
                        Wrist.Do.PREV -> { Hud.Touch.fire(HudText.Gesture.PREV); feelKey(orig, KeyEvent.KEYCODE_DPAD_LEFT) }
                        Wrist.Do.HOLD -> { Hud.Touch.fire(HudText.Gesture.HOLD); val t = SystemClock.uptimeMillis(); orig.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0)); ui.postDelayed({ try { orig.dispatchKeyEvent(KeyEvent(t, t + 650, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0)) } catch (_: Throwable) {} }, 650) }
                        Wrist.Do.BACK -> { Hud.Touch.fire(HudText.Gesture.BACK); feelKey(orig, KeyEvent.KEYCODE_BACK) }
                        else -> {}
                    }
                } catch (_: Throwable) {}
                // After a HOLD, the wait before reporting the visible screen to the wrist is 800
                // ms, which leaves time for the 650 ms delayed key up. Other commands wait 150 ms.
                ui.postDelayed({ feelTell(title, a, frame) }, if (d == Wrist.Do.HOLD) 800 else 150)
            }
        }

        a.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(x: Activity) { if (x === a) ui.postDelayed({ feelTell(title, a, frame) }, 400) }
            // Destroying the wrapped activity stops the wrist listener and unregisters this
            // object, so the application stops holding the activity.
            override fun onActivityDestroyed(x: Activity) { if (x === a) { offWrist(); a.application.unregisterActivityLifecycleCallbacks(this) } }
            override fun onActivityCreated(x: Activity, b: Bundle?) {}
            override fun onActivityPaused(x: Activity) {}
            override fun onActivityStarted(x: Activity) {}
            override fun onActivityStopped(x: Activity) {}
            override fun onActivitySaveInstanceState(x: Activity, b: Bundle) {}
        })
    }

    private fun feelKey(c: Window.Callback, code: Int) {
        val t = SystemClock.uptimeMillis()
        // Down and up share one timestamp, so the receiver sees a press of zero duration.
        c.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        c.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
    }

    // 밀기 문턱: 축 범위의 14%, 범위를 모르면 60.
    private fun feelPadMin(ev: MotionEvent, src: Int, axis: Int): Float {
        val r = try { ev.device?.getMotionRange(axis, src)?.range ?: 0f } catch (_: Throwable) { 0f }
        // Example: an axis range of 1000 gives a threshold of 140. A missing device, a missing
        // range or an exception gives 60.
        return if (r > 0f) r * 0.14f else 60f
    }

    private fun feelTell(title: TextView?, a: Activity, frame: HudFrame) {
        val t = title?.text?.toString() ?: ""
        // Sends the frame's header text together with the title text, or an empty string when
        // there is no title.
        Wrist.shown(a, frame.head, t)
    }

    // ——— 글자 얼굴: 정렬 문자가 있으면 고정폭, 아니면 기본 글꼴 ———————————————————
    private val ALIGNED = Regex("  |\\t|[│┃─━]")

    private fun TextView.face() {
        val t = if (ALIGNED.containsMatchIn(text ?: "")) Typeface.MONOSPACE else Hud.sans
        // The typeface is assigned only when it differs, since text watchers call face on every
        // text change.
        if (typeface != t) typeface = t
    }

    private fun walk(v: View, f: (View) -> Unit) {
        f(v)
        // Pre-order, depth first: f sees the root first, then each child subtree in child order.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
    }

    // TextWatcher 공장: afterTextChanged 하나만 정의, 나머지 둘은 비워 둔다.
    private fun watch(after: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // A null Editable is passed on as an empty string.
        override fun afterTextChanged(s: Editable?) = after(s?.toString() ?: "")
    }
}
