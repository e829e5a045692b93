/*
 * Stand-in for androidx appcompat's AppCompatActivity, which no registry here serves: a plain
 * platform Activity. Only what Cue calls: findViewById, typed by the caller as in appcompat.
 */
package androidx.appcompat.app

import android.app.Activity
import android.view.View

open class AppCompatActivity : Activity() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<View>(id) as T
}
