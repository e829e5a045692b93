/*
 * Calls activity.back() and leaves its Boolean result in the shared done ref for the caller.
 */
package com.garritec.kit

import kotlin.jvm.internal.Ref

/** 뒤로 키: back()의 결과를 done에 담는다 */
internal class BackKeyAction(private val done: Ref.BooleanRef, private val activity: LensActivity) : () -> Unit {
  override operator fun invoke() {
    done.element = activity.back()
  }
}
