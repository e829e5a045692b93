/*
 * Forwards each invocation to the block that was given to later().
 */
package com.garritec.kit

/** later()에서 넘긴 동작을 실행 */
internal class LaterRunAction(private val run: () -> Unit) : () -> Unit {
  override operator fun invoke() = run()
}
