/*
 * Runs a prompter that moves through four stages. A script is typed into a field that has no soft
 * keyboard, and Enter or a tap starts a run. The reading position then advances as speech results
 * or key presses arrive, until the end is reached. Cue turns the script into words and lines and
 * maps heard text to the word index kept in at. draw() repaints every view from the current fields
 * after each change, while a delayed runnable splits a tap key into a short tap or a long hold.
 */
package com.garritec.cue

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garritec.kit.HudWrap

/** The Cue prompter: shows the script a few lines at a time and follows speech or taps. */
class MainActivity : AppCompatActivity() {

  /**
   * Speech callbacks are posted here, so stage, at and the views are changed on the main thread.
   */
  private val ui = Handler(Looper.getMainLooper())
  private var stage = Stage.ASK

  private lateinit var vHead: TextView
  private lateinit var vFoot: TextView
  private lateinit var vScript: EditText
  private lateinit var box: LinearLayout
  private val rows = ArrayList<TextView>()

  private var script = ""
  private var words: List<String> = emptyList()
  private var lines: List<Cue.Line> = emptyList()
  /**
   * Index into words for the reading position; line positions are derived from it through
   * Cue.lineOf.
   */
  private var at = 0
  private var typing = ""

  private var hear: Hear? = null
  private var listening = false
  private var note = ""

  private var held = false
  private var learning = false
  /**
   * Maps key names to press counts in first-seen order; note() keeps at most 20 entries.
   */
  private val learn = LinkedHashMap<String, Int>()
  private val HOLD_MS = 550L
  /**
   * Fires only if the tap key stays down for HOLD_MS; setting held first stops onKeyUp from also
   * treating the release as a tap.
   */
  private val holdRun = Runnable { held = true; hold() }

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setContentView(R.layout.cue)
    HudWrap.attach(this)
    vHead = findViewById(R.id.head)
    vFoot = findViewById(R.id.foot)
    vScript = findViewById(R.id.script)
    box = findViewById(R.id.box)
    // Every TextView child of box becomes a display row, in layout order; showRows fills these and
    // never adds more.
    for (i in 0 until box.childCount) (box.getChildAt(i) as? TextView)?.let { rows.add(it) }

    // No soft keyboard on the panel; the script arrives as text input.
    vScript.showSoftInputOnFocus = false
    // The tap key's press and release go on to onKeyDown and onKeyUp; the platform makes editable
    // text clickable whatever the layout says.
    vScript.isClickable = false; vScript.isLongClickable = false
    // Copies the field into typing and redraws only in ASK, so the footer's word count follows
    // each edit.
    vScript.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) { typing = s?.toString() ?: ""; if (stage == Stage.ASK) draw() }
      override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
      override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
    })
    // Any editor action starts a run with the current text; Enter starts it on its release, so
    // the release does not also reach onKeyUp as a tap.
    vScript.setOnEditorActionListener { _, _, e -> if (e?.action != KeyEvent.ACTION_DOWN) begin(typing); true }

    hear = Hear(this)
    draw()
  }

  /**
   * Clearing the handler drops a pending hold and any delayed listen retry, so neither fires after
   * destruction.
   */
  override fun onDestroy() { hear?.stop(); ui.removeCallbacksAndMessages(null); super.onDestroy() }

  private fun begin(text: String) {
    val s = text.trim()
    // Blank text leaves the stage at ASK.
    if (s.isBlank()) return
    script = s; words = Cue.words(s); lines = Cue.lines(s); at = 0; note = ""
    stage = Stage.RUN; listen(); draw()
  }

  private fun micOk() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
    PackageManager.PERMISSION_GRANTED

  private fun listen() {
    val h = hear ?: return
    // Without a recognizer the run goes on by taps only, and the note explains why in the footer.
    if (!h.available) { note = "받아 적기가 없어 탭으로 넘깁니다"; return }
    if (!micOk()) {
      // Listening resumes from onRequestPermissionsResult once the user answers.
      try { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), ASK_MIC) } catch (_: Exception) {}
      return
    }
    listening = true
    h.start(object : Hear.Ears {
      override fun hearing(said: String) { ui.post { onSaid(said) } }
      override fun heard(said: String) {
        // Each final result restarts recognition while running, so listening continues across
        // utterances.
        ui.post { onSaid(said); if (stage == Stage.RUN) listen() }
      }
      override fun failed(reason: String) {
        ui.post {
          listening = false
          // Retries after 400 ms and checks stage again when the retry fires, because a pause or
          // return home may come in between; outside a run the reason is shown instead.
          if (stage == Stage.RUN) ui.postDelayed({ if (stage == Stage.RUN) listen() }, 400)
          else { note = reason; draw() }
        }
      }
    })
  }

  private companion object { const val ASK_MIC = 91 }

  override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
    super.onRequestPermissionsResult(req, perms, res)
    if (req == ASK_MIC) { if (micOk()) listen() else { note = "마이크 없이 탭으로 넘깁니다"; draw() } }
  }

  private fun onSaid(said: String) {
    if (stage != Stage.RUN) return
    // If Cue.locate returns the same index, no redraw happens.
    val n = Cue.locate(words, Cue.tail(said), at)
    if (n == at) return
    at = n
    if (Cue.done(words, at)) { stage = Stage.DONE; hear?.stop(); listening = false }
    draw()
  }

  // ---- Input ----

  override fun onKeyDown(code: Int, e: KeyEvent?): Boolean {
    val key = KeyEvent.keyCodeToString(code)
    // Every key down is counted, including in learning mode.
    note(key)
    // Learning mode swallows all keys; only Back leaves it.
    if (learning) { if (code == KeyEvent.KEYCODE_BACK) learning = false; draw(); return true }

    return when (Keys.meaning(code)) {
      // Ignoring auto-repeats keeps the hold timer from restarting, so a long press fires holdRun
      // once.
      Keys.Act.TAP -> { if ((e?.repeatCount ?: 0) == 0) { held = false; ui.removeCallbacks(holdRun); ui.postDelayed(holdRun, HOLD_MS) }; true }
      Keys.Act.NEXT -> { step(1); true }
      Keys.Act.BACK -> { step(-1); true }
      else -> {
        // Back returns home from any stage but ASK; on ASK it falls through to the default
        // handling.
        if (code == KeyEvent.KEYCODE_BACK && stage != Stage.ASK) { home(); true }
        else super.onKeyDown(code, e)
      }
    }
  }

  override fun onKeyUp(code: Int, e: KeyEvent?): Boolean {
    if (code in Keys.TAP) {
      ui.removeCallbacks(holdRun)
      // A release before HOLD_MS counts as a tap; after a hold or in learning mode it only resets
      // held.
      if (!held && !learning) tap()
      held = false
      return true
    }
    return super.onKeyUp(code, e)
  }

  /**
   * Eviction removes the earliest-inserted key, and recounting a key does not move it, so the 21st
   * distinct key evicts the first seen even if it is the most pressed.
   */
  private fun note(k: String) { learn[k] = (learn[k] ?: 0) + 1; while (learn.size > 20) learn.remove(learn.keys.first()) }

  private fun tap() = when (stage) {
    Stage.ASK -> begin(typing)
    Stage.RUN -> step(1)
    Stage.PAUSED -> { stage = Stage.RUN; listen(); draw() }
    Stage.DONE -> home()
  }

  private fun step(dir: Int) {
    if (stage != Stage.RUN && stage != Stage.PAUSED) return
    // The next or previous line with words becomes current; past the last one the run is done.
    val i = generateSequence(Cue.lineOf(lines, at) + dir) { it + dir }.takeWhile { it in lines.indices }
      .firstOrNull { lines[it].to > lines[it].from }
    at = if (i != null) lines[i].from else if (dir > 0) words.size else 0
    if (Cue.done(words, at)) { stage = Stage.DONE; hear?.stop(); listening = false }
    draw()
  }

  private fun hold() = when (stage) {
    // A hold while the script is being entered opens the key-learning view.
    Stage.ASK -> { learning = true; draw() }
    Stage.RUN -> { stage = Stage.PAUSED; hear?.stop(); listening = false; draw() }
    Stage.PAUSED -> { stage = Stage.RUN; listen(); draw() }
    Stage.DONE -> home()
  }

  /**
   * Focus returns to the script field, and the old text stays in both the field and typing.
   */
  private fun home() { hear?.stop(); listening = false; stage = Stage.ASK; at = 0; note = ""; vScript.requestFocus(); draw() }

  // ---- Screen ----

  private enum class Stage { ASK, RUN, PAUSED, DONE }

  private fun draw() {
    vScript.visibility = if (stage == Stage.ASK) View.VISIBLE else View.GONE
    box.visibility = if (stage != Stage.ASK && !learning) View.VISIBLE else View.GONE
    if (stage == Stage.ASK && !vScript.hasFocus()) vScript.requestFocus()
    // The head is highlighted while learning or paused.
    val hot = learning || stage == Stage.PAUSED
    vHead.setTextColor(ContextCompat.getColor(this, if (hot) R.color.lens_hot else R.color.lens_dim))

    if (learning) {
      vHead.text = "\u25B2 입력 배우기"
      vFoot.text = "뒤로 가기로 나감"
      // Shows up to five keys, latest-inserted first.
      val rows = if (learn.isEmpty()) listOf("아직 받은 입력이 없습니다.")
        else learn.entries.reversed().take(5).map { "${it.key} × ${it.value}" }
      // This forces box visible, overriding the rule above that hides it while learning.
      showRows(rows, -1); box.visibility = View.VISIBLE; return
    }

    when (stage) {
      Stage.ASK -> {
        vHead.text = "\u25C6 프롬프터"
        vFoot.text = if (typing.isBlank()) "휴대폰의 안경 조작에서 대본을 보내세요"
        else "엔터로 시작 · ${Cue.words(typing).size} 낱말"
      }
      Stage.RUN, Stage.PAUSED -> {
        val (shown, cur) = Cue.view(lines, at)
        showRows(shown.map { it.text }, cur)
        // When not listening, the head tells the user to advance by tapping.
        vHead.text = if (stage == Stage.PAUSED) "\u25B2 멈춤" else "\u25C6 " + (if (listening) "듣는 중" else "탭으로 넘기기")
        vFoot.text = buildString {
          append("${Cue.percent(words, at)}%")
          append(" · 남은 " + Cue.clock(Cue.secondsLeft(words, at)))
          // A note takes the place of the tap or hold hint.
          if (note.isNotEmpty()) append(" · $note")
          else if (stage == Stage.PAUSED) append(" · 탭: 이어서")
          else append(" · 길게: 멈춤")
        }
      }
      Stage.DONE -> {
        // Blank first and last entries put the message on the second row, and cur of -1 highlights
        // none.
        showRows(listOf("", "대본을 다 읽었습니다.", ""), -1)
        vHead.text = "\u25C6 프롬프터"
        vFoot.text = "탭: 처음으로"
      }
    }
  }

  private fun showRows(texts: List<String>, cur: Int) {
    // Rows past the end of texts are blanked so no stale text remains.
    rows.forEachIndexed { i, tv ->
      tv.text = texts.getOrElse(i) { "" }
      val on = i == cur
      tv.setTextColor(ContextCompat.getColor(this, if (on) R.color.lens else R.color.lens_dim))
      tv.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
      tv.textSize = if (on) 19f else 15f
    }
  }
}
