/*
 * Stand-in for androidx core's ActivityCompat, which no registry here serves: the platform's own
 * Activity.requestPermissions behind the one member Cue calls.
 */
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic fun requestPermissions(a: Activity, permissions: Array<String>, requestCode: Int) =
        a.requestPermissions(permissions, requestCode)
}
