/*
 * Function object that calls stopLocalWakeInternal on the activity and returns nothing.
 */
package cn.valnemex.app

internal class LocalWakeStop(
  private val activity: WebShellActivity,
) : () -> Unit {
  override fun invoke() { activity.stopLocalWakeInternal() }
}
