/*
 * Reads the HUD's header and footer text. head drops the leading marker (◆, ▲, ●) that the frame
 * draws as its own emblem, and marks a ▲ header as an alert. chips cuts a footer on " · " into
 * chips; a part "WORD: label" whose word names a gesture becomes that gesture's chip, anything else
 * a plain one.
 */
package com.garritec.kit

/** 머릿줄·작업줄 글을 프레임이 그릴 꼴로 읽는다. */
object HudText {

    enum class Gesture { NONE, TAP, HOLD, FWD, PREV, SWIPE, BACK, NOD, SHAKE }

    data class Head(val text: String, val alert: Boolean)

    data class Chip(val label: String, val g: Gesture)

    // 손짓 낱말 — 앱들의 작업줄과 쓰는 법이 쓰는 그대로.
    private val WORDS = mapOf(
        "탭" to Gesture.TAP, "톡" to Gesture.TAP, "길게" to Gesture.HOLD,
        "쓸기" to Gesture.SWIPE, "뒤로 쓸기" to Gesture.PREV, "뒤로" to Gesture.BACK,
        "끄덕" to Gesture.NOD, "도리도리" to Gesture.SHAKE,
    )

    fun head(h: String): Head {
        val t = h.trimStart()
        return Head(t.trimStart('◆', '▲', '●').trim(), t.startsWith("▲"))
    }

    fun chips(foot: String): List<Chip> = foot.split(" · ").filter { it.isNotBlank() }.map { chip(it) }

    fun chip(raw: String): Chip {
        val t = raw.trim()
        val at = t.indexOf(':')
        val g = if (at > 0) WORDS[t.substring(0, at).trim()] else null
        return if (g != null) Chip(t.substring(at + 1).trim(), g) else Chip(t, Gesture.NONE)
    }
}
