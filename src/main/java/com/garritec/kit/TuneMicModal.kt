/*
 * Shows tuning progress for the current way until done is set, and then shows up to six scores
 * with the best one marked. Tap and hold do nothing until tuning is done. gone() sets stopped and
 * stops the live mic, and the advance step checks stopped before starting another way.
 */
package com.garritec.kit

import kotlin.jvm.internal.Ref

/**
 * 방법별 채점 진행과 결과를 팝업에 표시. 탭: 닫기 / 길게: 저장값 지우고 닫기.
 * 팝업이 닫히면 채점을 멈춘다.
 */
internal class TuneMicModal(
    private val done: Ref.BooleanRef,
    private val scores: ArrayList<MicTune.Score>,
    private val activity: LensActivity,
    private val ways: List<Mic.Way>,
    private val at: Ref.IntRef,
    private val stopped: Ref.BooleanRef,
    private val micRef: Ref.ObjectRef<Mic?>,
) : LensActivity.Modal {
  override fun draw() {
    if (done.element) {
      val best = MicTune.best(scores)
      // Rows are sorted by points, and the best row is matched by identity.
      val rows = scores.sortedByDescending { it.points }.take(6)
          .map { (if (it === best) "▸ " else "  ") + it.line }
      activity.paint("◆ 마이크 맞추기",
          if (best != null) "골랐습니다: ${best.way.name}" else "쓸 만한 방법이 없었습니다",
          rows, "탭: 닫기 · 길게: 처음 값으로")
    } else {
      // An index outside ways gives null, so the "now" line is left out.
      val way = ways.getOrNull(at.element)
      // at=-1 shows 0/N and at=2 shows 3/N.
      activity.paint("◆ 마이크 맞추기 · ${(at.element + 1).coerceAtLeast(0)}/${ways.size}",
          "\"하나, 둘, 셋…\" 천천히 세어 주세요",
          "평소 목소리로 계속 세면 됩니다.\n방법마다 1.8초씩 들어 봅니다." + (if (way != null) "\n\n지금: ${way.name}" else ""),
          "뒤로: 그만")
    }
  }
  override fun tap() { if (done.element) activity.close() }
  override fun hold() {
    // Saving null clears the stored choice.
    if (done.element) { MicTune.save(activity, null); activity.close() }
  }
  override fun gone() {
    stopped.element = true
    micRef.element?.stop()
  }
}
