/*
 * Runs one step of the mic-tuning loop. Each call bumps the shared index, listens to one way,
 * scores it, and then calls the next step through the step ref. It shares at, done, stopped and
 * micRef with the modal, so closing the modal ends the loop. Once the ways are used up, it saves
 * and reports the best one.
 */
package com.garritec.kit

import java.util.Collections
import kotlin.jvm.internal.Ref

/** 마이크 방법 하나를 시험하는 단계. 다 돌면 가장 나은 방법을 저장하고 결과를 그린다. */
internal class TuneMicAdvance(
    private val at: Ref.IntRef,
    private val stopped: Ref.BooleanRef,
    private val ways: List<Mic.Way>,
    private val done: Ref.BooleanRef,
    private val scores: ArrayList<MicTune.Score>,
    private val activity: LensActivity,
    private val m: TuneMicModal,
    private val micRef: Ref.ObjectRef<Mic?>,
    private val step: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
  override operator fun invoke() {
    at.element += 1
    // If stopped is set, nothing is scheduled, so the chain ends here.
    if (stopped.element) return
    if (at.element >= ways.size) {
      done.element = true
      val best = MicTune.best(scores)
      MicTune.save(activity, best?.way)
      try {
        val lines = scores.joinToString(" | ") { it.line }
        activity.micTuned("$lines → ${best?.way?.name ?: "없음"}")
      } catch (e: Throwable) { }
      m.draw(); return
    }
    m.draw()
    val way = ways[at.element]
    // The read below also locks this list while the mic callback keeps adding.
    val lv = Collections.synchronizedList(ArrayList<Double>())
    val mic = Mic()
    micRef.element = mic
    // 열지 못한 방법은 -99점으로 기록
    val ok = mic.startWay(way) { buf, _ -> lv.add(Clip.rms(buf)) }
    // A way that failed to open waits only 50 ms.
    activity.later(if (ok) MicTune.LISTEN_MS else 50L) {
      mic.stop()
      // The first two levels are dropped; 20 samples leave 18 to score.
      val s = synchronized(lv) { lv.drop(2) }
      scores.add(if (ok) MicTune.score(way, s) else MicTune.Score(way, false, -99.0, -99.0))
      // After a 150 ms gap, step runs the next way.
      activity.later(150L) {
        (step.element ?: throw UninitializedPropertyAccessException("lateinit property step has not been initialized"))()
      }
    }
  }
}
