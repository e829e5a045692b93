/*
 * Maps Android key codes from D-pads, keyboards, media buttons and headsets to cue actions or
 * digits. digit subtracts the first code of the consecutive 0–9 key code runs, so KEYCODE_7 gives
 * 7.
 */
package com.garritec.cue

import android.view.KeyEvent

/**
 * 키 코드를 큐의 동작으로 옮긴다.
 */
object Keys {

    enum class Act { TAP, NEXT, BACK, HOLD }

    /** 누르기. */
    val TAP = setOf(
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK
    )

    /** 앞으로. */
    val NEXT = setOf(
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT
    )

    /** 뒤로. */
    val BACK = setOf(
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS
    )

    /**
     * The three sets share no code, so the order of checks doesn't matter; any other key gives
     * null.
     */
    fun meaning(code: Int): Act? = when (code) {
        in TAP -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else -> null
    }

    /** 숫자키 → 0~9, 숫자키가 아니면 null. */
    fun digit(code: Int): Int? = when (code) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }
}
