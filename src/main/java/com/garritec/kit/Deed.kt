/*
 * A deed is one thing for the linked phone to do: what (a short verb such as "calendar") and its
 * text. write gives the one line that the phone provider's "send" call takes: the verb, a tab, then
 * the text on one line.
 */
package com.garritec.kit

/** 휴대폰에 시킬 일. */
object Deed {

    data class One(val what: String, val text: String)

    fun write(one: One): String = one.what.trim() + "\t" + one.text.replace('\n', ' ').replace('\t', ' ').trim()
}
