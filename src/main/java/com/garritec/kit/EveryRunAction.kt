/*
 * Forwards each invocation to the block that was given to every().
 */
package com.garritec.kit

/** every()에서 넘긴 동작을 실행 */
internal class EveryRunAction(private val run: () -> Unit) : () -> Unit {
  override operator fun invoke() = run()
}
