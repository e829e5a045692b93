/*
 * Pages through (subtitle, body, tip) triples. The current page is kept in an IntRef that the
 * creator also holds, so both sides see the same position.
 */
package com.garritec.kit

import kotlin.jvm.internal.Ref

/**
 * 쓰는 법을 한 장씩 넘겨 보는 팝업.
 * 좌우: 넘기기 / 탭: 닫기
 */
internal class HowToModal(
    private val pages: ArrayList<Triple<String, String, String>>,
    private val at: Ref.IntRef,
    private val activity: LensActivity,
) : LensActivity.Modal {
  override fun draw() {
    val (sub, body, tip) = pages[at.element]
    // The footer hint changes on the last page; with 3 pages, at=2 shows "3/3" and offers only
    // close or back.
    activity.paint("◆ 쓰는 법 · ${at.element + 1}/${pages.size} · $sub", body, tip,
        if (at.element < pages.size - 1) "쓸기: 다음 · 톡: 닫기" else "톡: 닫기 · 뒤로 쓸기: 앞")
  }
  // 한 장씩, 첫·끝에서 멈춤
  override fun next() {
    if (at.element < pages.size - 1) { at.element += 1; draw() }
  }
  override fun prev() {
    if (at.element > 0) { at.element -= 1; draw() }
  }
  override fun tap() = activity.close()
}
