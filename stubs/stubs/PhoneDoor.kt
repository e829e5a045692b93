/*
 * Stand-in for the phone-side HUD connector's link provider (content://com.garritec.hud.phone),
 * which belongs to another program. "linked" answers on; "send" takes a Deed.write line (what, a
 * tab, its text) and answers an id; "result" answers nothing until the deed has waited DONE_MS, then
 * "1 …" when it names what to do and has a text, else "0 …". Registered by whoever runs the kit here.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock

class PhoneDoor : ContentProvider() {
    private class Sent(val what: String, val text: String, val at: Long)
    private val sent = HashMap<String, Sent>()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "linked" -> Bundle().apply { putBoolean("on", true) }
        "send" -> {
            val p = (arg ?: "").split('\t', limit = 2)
            val id = "${sent.size + 1}"
            sent[id] = Sent(p[0].trim(), p.getOrElse(1) { "" }.trim(), SystemClock.elapsedRealtime())
            Bundle().apply { putString("id", id) }
        }
        "result" -> sent[arg]?.takeIf { SystemClock.elapsedRealtime() - it.at >= DONE_MS }?.let {
            val ok = it.what.isNotEmpty() && it.text.isNotEmpty()
            Bundle().apply { putString("result", if (ok) "1 ${it.what}: ${it.text}" else "0 할 일을 알 수 없습니다") }
        }
        else -> null
    }

    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object { const val DONE_MS = 600L }
}
