/*
 * Splits a script into display lines no wider than a column limit, each remembering which word
 * indices it covers, and tracks a word position from recognized speech. words and lines drop
 * punctuation-only tokens by the same bare rule, so one position indexes both the word list and
 * the Line ranges. A caller passes the tail of what was said to locate with the current position,
 * then hands the result to view for the visible rows and to done, percent and secondsLeft for
 * progress. No position is stored here; the caller keeps it.
 */
package com.garritec.cue

import kotlin.math.max
import kotlin.math.min

/**
 * 들은 단어를 대본 위에서 붙잡아 큐가 지금 어디냐를 정한다.
 * 확실할 때만 움직이고, 확실하지 않으면 멈춘다.
 */
object Cue {

    /** 큐가 한 번에 보여줄 줄 수. */
    const val LINES = 5

    /** 한 줄의 최대 표시폭 — 그 이상으로 접는다 */
    const val COLS = 34

    // 이 안에서만 대본을 더듬는다.
    const val BACK = 6     // 말이 살짝 되감겨 다시 들어와도,
    const val AHEAD = 50   // ASR이 우리보다 멀리 읽어도 따라간다.

    // 우연히 한 단어만 맞는 것엔 움직이지 않는다.
    const val NEED = 2

    /** 한 줄과, 그것이 대본의 어디서 어디까지냐(0부터, 끝 배제). */
    data class Line(val text: String, val from: Int, val to: Int)

    // 가를 줄은 글자가 아니라 표시폭 — 한글·한자 같은 전각 글자는 둘로 센다.
    fun cols(c: Char): Int {
        /**
         * Characters in the listed ranges count as two columns and everything else as one, so "가a"
         * has width 3.
         */
        val wide = (c in '\u1100'..'\u115F' || c in '\u2E80'..'\uA4CF'
                || c in '\uAC00'..'\uD7A3' || c in '\uF900'..'\uFAFF'
                || c in '\uFE30'..'\uFE6F' || c in '\uFF00'..'\uFF60'
                || c in '\uFFE0'..'\uFFE6')
        return if (wide) 2 else 1
    }

    fun width(s: String): Int = s.sumOf { cols(it) }

    /** 글자와 숫자만 소문자로 남긴다 — 대본과 말을 견줄 때 구두점은 뺀다. */
    fun bare(w: String): String = buildString {
        for (ch in w.lowercase()) if (ch.isLetterOrDigit()) append(ch)
    }

    /**
     * Empty words never match, so punctuation-only input can't move the cue; the prefix rule needs
     * both sides to have two or more letters, so "a" and "ab" differ.
     */
    fun same(a: String, b: String): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // 둘 다 두 글자 이상이면 한쪽이 다른 쪽의 접두일 때도 같다(하다/하다가 · 니까/니까요).
        return a.length >= 2 && b.length >= 2 && (a.startsWith(b) || b.startsWith(a))
    }

    /** 비어있지 않은 단어들. */
    fun words(script: String): List<String> =
        script.split(Regex("\\s+")).map { bare(it) }.filter { it.isNotEmpty() }

    /**
     * 대본의 단락을 화면 줄로 가르고, 각 줄이 말의 어디부터 어디까지냐를 센다.
     */
    fun lines(script: String, max: Int = COLS): List<Line> {
        val out = mutableListOf<Line>()
        var idx = 0
        script.replace("\r\n", "\n").replace('\r', '\n').split('\n').forEach { para ->
            if (para.isBlank()) { out.add(Line("", idx, idx)); return@forEach }
            var buf = StringBuilder()
            var len = 0
            var from = idx
            var pos = idx
            for (tok in para.split(Regex("\\s+")).filter { it.isNotBlank() }) {
                // Only tokens with a letter or digit advance pos, as in words(), so a lone dash is
                // displayed but doesn't shift word ranges.
                val w = bare(tok).isNotEmpty()
                val tw = width(tok)
                val sep = if (buf.isEmpty()) 0 else 1
                // The buf check stops an over-wide first token from emitting an empty line; it
                // gets a line of its own. With max 34, a 30-column line plus a 4-column token
                // breaks, since the space makes 35.
                if (len + sep + tw > max && buf.isNotEmpty()) {
                    out.add(Line(buf.toString(), from, pos))
                    buf = StringBuilder(); len = 0; from = pos
                }
                if (buf.isNotEmpty()) { buf.append(' '); len += 1 }
                buf.append(tok); len += tw
                if (w) pos++
            }
            if (buf.isNotEmpty()) out.add(Line(buf.toString(), from, pos))
            idx = pos
        }
        if (out.isEmpty()) out.add(Line("", 0, 0))
        return out
    }

    /** at(단어 번호)을 담은 줄의 번호. */
    fun lineOf(lines: List<Line>, at: Int): Int {
        for ((i, ln) in lines.withIndex()) if (at < ln.to) return i
        return max(0, lines.size - 1)
    }

    /** at을 담은 줄 위로 한 줄을 두고 rows줄만 잇는다. 지금 줄이 꼭 들어온다. */
    fun view(lines: List<Line>, at: Int, rows: Int = LINES): Pair<List<Line>, Int> {
        if (lines.isEmpty()) return Pair(emptyList(), 0)
        val cur = lineOf(lines, at)
        var start = cur - 1
        if (start < 0) start = 0
        // With 10 lines and rows 5: cur 0 gives start 0 and marker 0, cur 5 gives start 4 and
        // marker 1, and cur 9 is pulled back to start 5, so the marker is 4.
        if (start + rows > lines.size) start = max(0, lines.size - rows)
        return Pair(lines.drop(start).take(rows), cur - start)
    }

    /**
     * 대본 from에서부터 말끝 heard를 더듬어 '지금 어디냐'를 돌려준다.
     * 확실하지 않으면 from을 그대로 돌려준다 — 큐는 움직이지 않는다.
     */
    fun locate(script: List<String>, heard: List<String>, from: Int, ahead: Int = AHEAD, back: Int = BACK): Int {
        if (script.isEmpty() || heard.isEmpty()) return from
        val lo = max(0, from - back)
        val hi = min(script.size, from + ahead)
        var best = 0
        var at = from
        for (start in lo..hi) {
            val n = min(4, min(heard.size, start))
            if (n == 0) continue
            var k = 0
            // start is the index just past a candidate word, so it may equal script.size, which
            // done treats as finished. This counts how many of the last heard words, up to 4,
            // match the words just before start, stopping at the first miss. Example: heard [b,
            // c], script [a, b, c, d], from 0: start 3 gives k 2, so 3 is returned.
            for (i in 1..n) { if (same(script[start - i], heard[heard.size - i])) k++ else break }
            // 더 늦게 와야 한다 — 같은 값이면 거슬러 돌지 않는다.
            if (k > best || (k == best && k > 0 && start > at)) { best = k; at = start }
        }
        // A one-word utterance can move on a single match; longer ones need two in a row.
        return if (best >= (if (heard.size == 1) 1 else NEED)) at else from
    }

    /** 지금 입에서 나온 말의 마지막 n단어. */
    fun tail(said: String, n: Int = BACK): List<String> {
        val w = words(said)
        return if (w.size > n) w.subList(w.size - n, w.size) else w
    }

    /** 대본을 끝까지 넘었냐. */
    fun done(script: List<String>, at: Int): Boolean = script.isNotEmpty() && at >= script.size

    /** 진행률 0..100. */
    fun percent(script: List<String>, at: Int): Int =
        if (script.isNotEmpty()) at.coerceIn(0, script.size) * 100 / script.size else 0

    /** 남은 말을 분당 perMinute 단어로 쳐서 초 단위로. */
    fun secondsLeft(script: List<String>, at: Int, perMinute: Int = 300): Int =
        ((script.size - at).coerceAtLeast(0)) * 60 / perMinute.coerceAtLeast(1)

    fun clock(seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        // Seconds are zero-padded, so 75 becomes "1:15" and 5 becomes "0:05".
        return "$m:" + if (s < 10) "0$s" else "$s"
    }
}
