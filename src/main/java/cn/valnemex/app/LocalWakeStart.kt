/*
 * Function object that runs startLocalWakeInternal and stores its result in the shared BooleanRef.
 */
package cn.valnemex.app

import kotlin.jvm.internal.Ref

internal class LocalWakeStart(
  private val ok: Ref.BooleanRef,
  private val activity: WebShellActivity,
) : () -> Unit {
  override fun invoke() { ok.element = activity.startLocalWakeInternal() }
}
