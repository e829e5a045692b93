package com.garritec.kit

// A YUV pixel to RGB, each channel rounded and clamped to 0..255.
object Tint {
    data class Rgb(val r: Int, val g: Int, val b: Int)

    // ITU-R BT.601 (full range): the chroma components swing 128 either side of grey.
    fun rgb(y: Double, u: Double, v: Double): Rgb {
        val cb = u - 128; val cr = v - 128
        fun c(x: Double) = Math.round(x).toInt().coerceIn(0, 255)
        return Rgb(c(y + 1.402 * cr), c(y - 0.344136 * cb - 0.714136 * cr), c(y + 1.772 * cb))
    }
}
