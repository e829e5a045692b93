/*
 * Fixes come from glasses, a phone or a saved spot. write turns a fix into one "lat lon acc ms"
 * line, and read parses such a line back, returning null for malformed, out-of-range or (0,0)
 * input. pick chooses one fix from a list, and say turns a fix into a short spoken label of its
 * source and age.
 */
package com.garritec.kit

import java.util.Locale

/** 위치 한 점 ("lat lon acc ms"). */
data class Fix(
    val at: Geo.At,
    val acc: Double,
    val ms: Long,
    val from: From,
) {
    /** SAVED 는 "조금 예전 지점" 일 뿐이라 신선한 위치로 치지 않는다. */
    enum class From { GLASSES, PHONE, SAVED }

    /**
     * Lat and lon get six decimals and accuracy is rounded to whole meters, in the field order
     * that read expects, with '.' decimals whatever the device's locale.
     */
    fun write(): String = String.format(Locale.ROOT, "%.6f %.6f %.0f %d", at.lat, at.lon, acc, ms)

    /** 실시간처럼 쓸 수 있는가. SAVED 는 언제나 아님. */
    fun fresh(now: Long): Boolean = from != From.SAVED && now - ms <= FRESH_MS

    /**
     * 사람이 알아들을 출처·나이. 실시간엔 정밀도를, 아니면 시간만.
     * "안경 ±12m" / "휴대폰 45초 전" / "박아 둔 자리"
     */
    fun say(now: Long): String {
        val src = when (from) {
            From.GLASSES -> "안경"; From.PHONE -> "휴대폰"; From.SAVED -> "박아 둔 자리"
        }
        if (from == From.SAVED) return src                   // 시간 표기 안 함
        // Age is truncated to whole seconds. For example, 119,999 ms gives 119 and stays in the
        // seconds band, while 120,000 ms gives 2 minutes.
        val age = (now - ms) / 1000
        return when {
            age < 20 -> "$src ±${acc.toInt()}m"              // 실시간급 = 정밀도로 말함
            age < 120 -> "$src ${age}초 전"
            else -> "$src ${age / 60}분 전"
        }
    }

    companion object {
        /** 신선하다고 치는 최대 나이(ms). */
        const val FRESH_MS = 20_000L

        /**
         * "lat lon acc ms" 한 줄을 Fix 로. 빈손/고장/범위 밖/(0,0)은 null.
         */
        fun read(s: String?, from: From): Fix? {
            // Splitting on single spaces means doubled spaces produce empty fields that fail to
            // parse. Fields past the fourth are ignored.
            val p = s?.trim()?.split(' ') ?: return null
            if (p.size < 4) return null
            val lat = p[0].toDoubleOrNull() ?: return null
            val lon = p[1].toDoubleOrNull() ?: return null
            val acc = p[2].toDoubleOrNull() ?: return null
            val ms = p[3].toLongOrNull() ?: return null
            // Exactly (0,0) is treated as no position at all.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || (lat == 0.0 && lon == 0.0)) return null
            return Fix(Geo.At(lat, lon), acc, ms, from)
        }

        /**
         * 신선한 것 중 가장 정확한 것 → 없으면 가장 최신(SAVED 제외, 오래돼도)
         *  → 그마저 없으면 가장 최신(SAVED 여도).
         */
        fun pick(all: List<Fix>, now: Long): Fix? {
            val phoneOrGlasses = all.filter { it.from != From.SAVED }
            // Example: a phone fix 5 s old with acc 30 and a glasses fix 10 s old with acc 8 gives
            // the glasses fix. If both are 25 s old, the newer one wins regardless of accuracy. A
            // SAVED fix is returned only when no other fix exists.
            return phoneOrGlasses.filter { now - it.ms <= FRESH_MS }.minByOrNull { it.acc }
                ?: phoneOrGlasses.maxByOrNull { it.ms }
                ?: all.maxByOrNull { it.ms }
        }
    }
}
