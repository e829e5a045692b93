/*
 * Stand-in for androidx core's ContextCompat, which no registry here serves: the platform's own
 * Context calls behind the two members Cue calls.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic fun getColor(ctx: Context, id: Int): Int = ctx.getColor(id)
    @JvmStatic fun checkSelfPermission(ctx: Context, permission: String): Int = ctx.checkSelfPermission(permission)
}
