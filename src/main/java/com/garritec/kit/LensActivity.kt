/*
 * The kit's lens screen. A subclass paints head, sub, body and foot inside the HUD (HudWrap wraps
 * the views built here, found by the ids head, title and foot). The tap, next and prev keys, and a
 * tap key held for Hud.Touch.holdMs, go through FireAction to the open popup or to the screen; Back
 * goes through BackKeyAction, which closes a popup or lets the activity leave. later and every post
 * through LaterRunAction and EveryRunAction on one handler that is cleared when the activity ends.
 * guard and crashNote keep the last crash under "last" in the "glim.crash" preferences, where
 * HudWrap writes its own notes too.
 */
package com.garritec.kit

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 안경 한 화면: 머릿줄·부제·본문·작업줄을 그리고, 입력을 팝업이나 화면에 넘긴다. */
abstract class LensActivity : Activity() {

    /** 화면 위에 뜨는 팝업. */
    interface Modal {
        fun draw()
        fun tap() {}
        fun next() {}
        fun prev() {}
        fun hold() {}
        fun gone() {}
    }

    companion object {
        private var ctx: Context? = null
        private var guarded: Thread.UncaughtExceptionHandler? = null

        /** 잡히지 않은 예외를 적어 두어 다음에 켤 때 알린다. */
        fun guard(a: Activity) {
            ctx = a.applicationContext
            if (Thread.getDefaultUncaughtExceptionHandler() === guarded && guarded != null) return
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            guarded = Thread.UncaughtExceptionHandler { t, e ->
                try {
                    ctx?.getSharedPreferences("glim.crash", Context.MODE_PRIVATE)?.edit()
                        ?.putString("last", "${e.javaClass.simpleName}: ${(e.message ?: "").take(90)}")?.commit()
                } catch (_: Throwable) {}
                prev?.uncaughtException(t, e)
            }
            Thread.setDefaultUncaughtExceptionHandler(guarded)
        }

        /** 적어 둔 예외를 한 번만 돌려주고 지운다. 없으면 "". */
        fun crashNote(a: Activity): String {
            val p = a.getSharedPreferences("glim.crash", Context.MODE_PRIVATE)
            val s = p.getString("last", null) ?: return ""
            p.edit().remove("last").commit()
            return s
        }
    }

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var vHead: TextView
    private lateinit var vSub: TextView
    private lateinit var vBody: TextView
    private lateinit var vFoot: TextView
    private var modal: Modal? = null
    private var held = false
    private val holdRun = Runnable { held = true; FireAction(3, modal, this)() }

    /** 화면을 그린다 — paint 를 부른다. */
    abstract fun draw()
    open fun tap() {}
    open fun next() {}
    open fun prev() {}
    open fun hold() {}
    /** 마이크 맞추기가 끝나면 그 결과 한 줄. */
    open fun micTuned(line: String) {}

    override fun onCreate(b: Bundle?) {
        setTheme(R.style.Theme_Lens)
        super.onCreate(b)
        fun text(name: String?, sp: Float) = TextView(this).apply {
            if (name != null) id = resources.getIdentifier(name, "id", packageName)
            textSize = sp
            setTextColor(Hud.g(Hud.L4))
        }
        vHead = text("head", 16f); vSub = text("title", 20f); vBody = text(null, 16f); vFoot = text("foot", 14f)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            for (v in listOf(vHead, vSub, vBody, vFoot)) addView(v)
        })
        HudWrap.attach(this)
        draw()
    }

    override fun onDestroy() { modal?.gone(); modal = null; ui.removeCallbacksAndMessages(null); super.onDestroy() }

    fun paint(head: String, sub: String, body: String, foot: String) {
        vHead.text = head; vSub.text = sub; vBody.text = body; vFoot.text = foot
        vSub.visibility = if (sub.isBlank()) TextView.GONE else TextView.VISIBLE
    }

    fun paint(head: String, sub: String, body: List<String>, foot: String) = paint(head, sub, body.joinToString("\n"), foot)

    fun open(m: Modal) { modal?.gone(); modal = m; m.draw() }

    fun close() { val m = modal ?: return; modal = null; m.gone(); draw() }

    /** 뒤로: 팝업이 있으면 닫고 true, 없으면 false(화면을 떠난다). */
    open fun back(): Boolean { if (modal == null) return false; close(); return true }

    fun later(ms: Long, run: () -> Unit) { ui.postDelayed({ LaterRunAction(run)() }, ms) }

    fun every(ms: Long, run: () -> Unit) {
        val go = EveryRunAction(run)
        ui.postDelayed(object : Runnable { override fun run() { go(); ui.postDelayed(this, ms) } }, ms)
    }

    /** 고르기 팝업. 좌우: 고르기, 탭: 실행. */
    fun choose(title: String, items: List<Pair<String, () -> Unit>>, foot: String = "쓸기: 고르기 · 탭: 실행") =
        open(ChooseModal(items, this, title, foot))

    /** 앱 id 의 쓰는 법(Guides)을 한 장씩. */
    fun howTo(id: String) {
        val g = Guides.of(id) ?: return
        val pages = arrayListOf(Triple(g.name, g.what, ""))
        if (g.need.isNotEmpty()) pages.add(Triple("미리 필요한 것", g.need, ""))
        open(HowToModal(pages, Ref.IntRef(), this))
    }

    /** 마이크 방법들을 차례로 들어 보고 가장 나은 것을 저장한다. */
    fun tuneMic() {
        val done = Ref.BooleanRef(); val stopped = Ref.BooleanRef(); val scores = ArrayList<MicTune.Score>()
        val at = Ref.IntRef().apply { element = -1 }
        val micRef = Ref.ObjectRef<Mic?>(); val step = Ref.ObjectRef<(() -> Unit)?>()
        val m = TuneMicModal(done, scores, this, MicTune.WAYS, at, stopped, micRef)
        val start = TuneMicStartStep(step)
        step.element = TuneMicAdvance(at, stopped, MicTune.WAYS, done, scores, this, m, micRef, step)
        open(m)
        later(300L, start)
    }

    override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
        if (code == KeyEvent.KEYCODE_BACK) {
            val done = Ref.BooleanRef()
            BackKeyAction(done, this)()
            if (!done.element) finish()
            return true
        }
        when (Keys.meaning(e)) {
            Keys.Act.TAP -> if (e.repeatCount == 0) { held = false; ui.removeCallbacks(holdRun); ui.postDelayed(holdRun, Hud.Touch.holdMs) }
            Keys.Act.NEXT -> FireAction(1, modal, this)()
            Keys.Act.PREV -> FireAction(2, modal, this)()
            null -> return super.onKeyDown(code, e)
        }
        return true
    }

    override fun onKeyUp(code: Int, e: KeyEvent): Boolean {
        if (Keys.meaning(e) != Keys.Act.TAP) return super.onKeyUp(code, e)
        ui.removeCallbacks(holdRun)
        if (!held) FireAction(0, modal, this)()
        held = false
        return true
    }
}
