/*
 * Calls whatever step holds when it runs, so it can be built before step is assigned. It throws if
 * step is still null.
 */
package com.garritec.kit

import kotlin.jvm.internal.Ref

/** 나중에 채워지는 step을 부른다. */
internal class TuneMicStartStep(private val step: Ref.ObjectRef<(() -> Unit)?>) : () -> Unit {
  override operator fun invoke() {
    (step.element ?: throw UninitializedPropertyAccessException("lateinit property step has not been initialized"))()
  }
}
