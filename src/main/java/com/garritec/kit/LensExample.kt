/*
 * The kit's short example: a lens screen that paints one line, and on a hold opens the chooser
 * whose items open the how-to pages and the mic tuning. The tuning's result line is shown after.
 */
package com.garritec.kit

/** 렌즈 화면 예시. */
class LensExample : LensActivity() {
    private var note = "길게 누르면 고르기가 뜹니다"
    override fun draw() = paint("◆ 렌즈 예시", "", listOf("▸ $note", "  뒤로 가면 나갑니다"), "길게: 고르기 · 뒤로: 나가기")
    override fun hold() = choose("고르기", listOf("쓰는 법" to { howTo("cue") }, "마이크 맞추기" to { tuneMic() }))
    override fun micTuned(line: String) { note = line }
}
