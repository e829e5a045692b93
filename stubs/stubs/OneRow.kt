/*
 * Stand-in for the one-row providers of other programs: the phone's location provider
 * (content://com.garritec.hud.spot/now, "lat lon acc ms" as Fix.write gives it) and the ask app's
 * settings (content://com.garritec.ask.conf/now, a GLIM1 token). query answers one row, one
 * column "now", of the last line given by insert (values "now"); AskConf starts with a token that
 * points at the ModelServer stand-in on this machine. Registered by whoever runs the kit here.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.garritec.kit.Model

open class OneRow : ContentProvider() {
    protected open var now: String? = null

    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf("now")).apply { now?.let { addRow(arrayOf(it)) } }

    override fun insert(u: Uri, v: ContentValues?): Uri { now = v?.getAsString("now"); return u }

    override fun onCreate() = true
    override fun getType(u: Uri): String? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class SpotDoor : OneRow()

class AskConf : OneRow() {
    override var now: String? = Model.write(Model.Conf(url = ModelServer.url, model = "stand-in", key = ModelServer.key))
}
