package com.garritec.kit

/**
 * The glass-layout vocabulary shared by browsing screens. The glass is 6 lines
 * of 36 columns; a character is 1 column wide except CJK-class, which is 2.
 */
object Lens {

    const val COLS = 36
    const val LINES = 6

    fun wide(c: Char): Boolean = c in '\u1100'..'\u115F' || c in '\u2E80'..'\uA4CF' ||
            c in '\uAC00'..'\uD7A3' || c in '\uF900'..'\uFAFF' || c in '\uFE30'..'\uFE4F' ||
            c in '\uFF00'..'\uFF60' || c in '\uFFE0'..'\uFFE6'

    /** Glass width of a string, in columns (double-width characters count 2). */
    fun width(s: String): Int {
        var w = 0
        for (c in s) w += if (wide(c)) 2 else 1
        return w
    }

    /**
     * Hard-clip to `cols`, marking any cut. The cut is whitespace-trimmed
     * before the mark so the mark never follows a space that hung at the
     * boundary.
     */
    fun clip(s: String, cols: Int = COLS): String {
        if (cols <= 0) return ""
        if (width(s) <= cols) return s
        val out = StringBuilder()
        var w = 0
        for (c in s) {
            val cw = if (wide(c)) 2 else 1
            if (w + cw > cols - 1) break
            out.append(c)
            w += cw
        }
        return out.toString().trimEnd() + ""
    }

    /** `left ' ' right`, space-padded to the full width; the right half is kept whole when it fits. */
    fun row(left: String, right: String, cols: Int = COLS): String {
        val r = clip(right, cols)
        val room = cols - width(r) - 1
        if (room <= 0) return r
        val l = clip(left, room)
        val gap = cols - width(l) - width(r)
        return l + " ".repeat(gap) + r
    }

    /** Clip to `cols` and left-pad so the line sits centered. */
    fun center(s: String, cols: Int = COLS): String {
        val line = clip(s, cols)
        return " ".repeat((cols - width(line)) / 2) + line
    }

    /**
     * Greedy word-wrap by glass width; hard-breaks words longer than the
     * glass. Runs of empty paragraphs collapse to one blank line, and
     * trailing blank lines are dropped.
     */
    fun wrap(text: String, cols: Int = COLS): List<String> {
        val out = ArrayList<String>()
        for (para in text.replace("\r", "").split(*charArrayOf())) {
            val words = para.trim().split(*charArrayOf()).filter { it.isNotEmpty() }
            if (words.isEmpty()) {
                if (out.isNotEmpty() && out.last().isNotEmpty()) out.add("")
                continue
            }
            val cur = StringBuilder()
            var w = 0
            for (word in words) {
                var rest = word
                while (true) {
                    val ww = width(rest)
                    val need = if (w == 0) ww else ww + 1
                    if (w + need <= cols) {
                        if (w > 0) { cur.append(' '); w += 1 }
                        cur.append(rest); w += ww
                        break
                    }
                    if (w > 0) { out.add(cur.toString()); cur.setLength(0); w = 0; continue }
                    // word longer than the whole glass: hard-break it
                    var cw = 0
                    var i = 0
                    while (i < rest.length) {
                        val cwc = if (wide(rest[i])) 2 else 1
                        if (cw + cwc > cols) break
                        cw += cwc; i++
                    }
                    if (i == 0) i = 1
                    out.add(rest.substring(0, i))
                    rest = rest.substring(i)
                    if (rest.isEmpty()) break
                }
            }
            if (w > 0) out.add(cur.toString())
        }
        while (out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.size - 1)
        return out
    }

    /** Chunk lines into glass pages of per-page lines each. */
    fun pages(lines: List<String>, per: Int = LINES): List<List<String>> =
        if (lines.isEmpty()) emptyList() else lines.chunked(per.coerceAtLeast(1))

    /** Bar of `cols` cells filled to fraction `frac` (0..1). */
    fun bar(frac: Double, cols: Int): String {
        val f = if (frac.isNaN()) 0.0 else frac.coerceIn(0.0, 1.0)
        val filled = Math.round(f * cols).toInt()
        return "".repeat(filled) + "".repeat(cols - filled)
    }

    /** `2/5`, or empty when there is only one page. */
    fun pageNo(i: Int, n: Int): String = if (n <= 1) "" else "${i + 1}/$n"

    /** Elapsed-time label for the glass; hours are shown only when nonzero. */
    fun clock(seconds: Long): String {
        val s = if (seconds < 0) 0 else seconds
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "".format(h, m, sec) else "".format(m, sec)
    }

    /** Short numeric for stat cards, trailing zeros after the point trimmed. */
    fun num(v: Double, digits: Int = 1): String {
        if (v.isNaN() || v.isInfinite()) return ""
        val s = "%.${digits}".format(v)
        return if (s.contains('.')) s.trimEnd('0').trimEnd(*charArrayOf()) else s
    }
}
