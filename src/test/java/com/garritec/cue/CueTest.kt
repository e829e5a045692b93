/*
 * Checks Cue's pure helpers and Keys' key mapping with fixed inputs and expected values, without
 * starting an activity: wrapping into lines with word ranges, the five-row window, moving the cue
 * on heard words, progress and time, and key meanings.
 */
package com.garritec.cue

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CueTest {

    /**
     * The three expected words are the long first word, "타파하" and "끝", so the dash is no word. The
     * empty Line(2, 2) stands for the blank line between paragraphs. The width of "가a" is expected
     * to be 3.
     */
    @Test fun linesWrapByDisplayWidthAndKeepWordRanges() {
        val l = Cue.lines("가나다라마바사아자차카 — 타파하\n\n끝", 20)
        assertEquals(Cue.Line("가나다라마바사아자차카", 0, 1), l[0])
        assertEquals(Cue.Line("— 타파하", 1, 2), l[1])
        assertEquals(Cue.Line("", 2, 2), l[2])
        assertEquals(Cue.Line("끝", 2, 3), l[3])
        assertEquals(3, Cue.words("가나다라마바사아자차카 — 타파하\n\n끝").size)
        assertEquals(listOf(Cue.Line("", 0, 0)), Cue.lines(""))
        assertEquals(listOf("aaaa bbbb", "cccc"), Cue.lines("aaaa bbbb cccc", 9).map { it.text })
        assertEquals(3, Cue.width("가a"))
    }

    @Test fun viewKeepsOneLineAboveAndTheCurrentInside() {
        val lines = (0 until 10).map { Cue.Line("$it", it, it + 1) }
        assertEquals(0, Cue.view(lines, 0).second)
        assertEquals(listOf("4", "5", "6", "7", "8"), Cue.view(lines, 5).first.map { it.text })
        assertEquals(1, Cue.view(lines, 5).second)
        assertEquals(4, Cue.view(lines, 9).second)
        assertEquals(9, Cue.lineOf(lines, 99))
    }

    /**
     * Word indices run 0 "오늘", 1 "우리는", 2 "새", 3 "길을", 4 "함께" … 7 "우리는", 8 "함께". A match returns
     * the index after its last word, so "새 길을" gives 4. A match can also lie behind the start, as
     * 7 → 5 shows. With ahead = 3 from 0, the expected result stays 0.
     */
    @Test fun locateMovesOnlyWhenSure() {
        val s = Cue.words("오늘 우리는 새 길을 함께 걸어 갑니다 우리는 함께")
        assertEquals(4, Cue.locate(s, Cue.tail("새 길을"), 0))
        assertEquals(0, Cue.locate(s, Cue.tail("엉뚱한 길을"), 0))
        assertEquals(4, Cue.locate(s, listOf("길을"), 0))
        assertEquals(7, Cue.locate(s, Cue.tail("걸어 갑니다요"), 3))
        assertEquals(9, Cue.locate(s, Cue.tail("우리는 함께"), 2))
        assertEquals(5, Cue.locate(s, Cue.tail("길을 함께"), 7))
        assertEquals(0, Cue.locate(s, Cue.tail("우리는 함께"), 0, ahead = 3))
        assertTrue(Cue.same("하다", "하다가")); assertFalse(Cue.same("a", "ab")); assertFalse(Cue.same("", ""))
        assertEquals(listOf("c", "d"), Cue.tail("a b, c d!", 2))
    }

    /**
     * Four words at index 2 are 50%, and an index past the end caps at 100. An empty script gives
     * 0%. clock pads the seconds to two digits.
     */
    @Test fun progressAndTime() {
        val s = Cue.words("a b c d")
        assertEquals(50, Cue.percent(s, 2)); assertEquals(100, Cue.percent(s, 9)); assertEquals(0, Cue.percent(emptyList(), 3))
        assertEquals(24, Cue.secondsLeft(s, 2, 5)); assertEquals(0, Cue.secondsLeft(s, 6))
        assertTrue(Cue.done(s, 4)); assertFalse(Cue.done(emptyList(), 0))
        assertEquals("1:15", Cue.clock(75)); assertEquals("0:05", Cue.clock(5))
    }

    /**
     * KEYCODE_BACK has no meaning here; LensActivity handles it before asking Keys.
     */
    @Test fun keysMapToActsAndDigits() {
        assertEquals(Keys.Act.TAP, Keys.meaning(KeyEvent.KEYCODE_HEADSETHOOK))
        assertEquals(Keys.Act.NEXT, Keys.meaning(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(Keys.Act.BACK, Keys.meaning(KeyEvent.KEYCODE_PAGE_UP))
        assertNull(Keys.meaning(KeyEvent.KEYCODE_BACK))
        assertEquals(7, Keys.digit(KeyEvent.KEYCODE_7)); assertEquals(3, Keys.digit(KeyEvent.KEYCODE_NUMPAD_3))
        assertNull(Keys.digit(KeyEvent.KEYCODE_A))
    }
}
