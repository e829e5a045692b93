/*
 * Routes an input code to the open modal, or to the activity if there is none: 0 is tap, 1 next, 2
 * prev and 3 hold. Other codes do nothing.
 */
package com.garritec.kit

/** 입력을 팝업이 있으면 팝업에, 없으면 화면에 전달 */
internal class FireAction(private val action: Int, private val modal: LensActivity.Modal?, private val activity: LensActivity) : () -> Unit {
  override operator fun invoke() {
    when (action) {
      0 -> { modal?.tap() ?: activity.tap() }
      1 -> { modal?.next() ?: activity.next() }
      2 -> { modal?.prev() ?: activity.prev() }
      3 -> { modal?.hold() ?: activity.hold() }
    }
  }
}
