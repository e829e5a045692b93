/*
 * Shows the items six to a page, with a marker on the selected one. A tap closes the modal first
 * and then runs the chosen item's action.
 */
package com.garritec.kit

/** 범용 팝업 선택기. 좌우: 고르기, 탭: 실행 */
internal class ChooseModal(
    private val items: List<Pair<String, () -> Unit>>,
    private val activity: LensActivity,
    private val title: String,
    private val foot: String,
) : LensActivity.Modal {
  var at = 0
  /**
   * The page starts at (at / 6) * 6, so at=7 shows items 6 to 11 with row 1 marked.
   */
  override fun draw() = activity.paint(
      "◆ $title",
      "",
      items.drop((at / 6) * 6).take(6).mapIndexed { i, it -> (if (i + (at / 6) * 6 == at) "▸ " else "  ") + Lens.clip(it.first, 34) },
      Lens.pageNo(at, items.size).let { if (it.isEmpty()) foot else "$it · $foot" })
  override fun tap() { val it = items[at]; activity.close(); it.second() }
  // 좌우는 처음과 끝을 넘어 순환
  override fun next() { at = (at + 1) % items.size; draw() }
  override fun prev() { at = (at - 1 + items.size) % items.size; draw() }
}
