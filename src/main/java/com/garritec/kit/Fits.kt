/*
 * Stores a World.Fit's fov and pitch0 as floats in shared preferences and reads them back,
 * defaulting to 25 and 0.
 */
package com.garritec.kit

import android.content.Context

/**
 * 화각과 수평선 기준 피치를 저장하고 불러온다
 */
object Fits {
    fun load(ctx: Context) = ctx.getSharedPreferences("glim-kit", Context.MODE_PRIVATE).run {
        World.Fit(getFloat("fov", 25f).toDouble(), getFloat("pitch0", 0f).toDouble())
    }
    fun save(ctx: Context, fit: World.Fit) {
        ctx.getSharedPreferences("glim-kit", Context.MODE_PRIVATE).edit()
            .putFloat("fov", fit.fov.toFloat()).putFloat("pitch0", fit.pitch0.toFloat()).apply()
    }
}
