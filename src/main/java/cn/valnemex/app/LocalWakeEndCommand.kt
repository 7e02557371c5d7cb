/*
 * Function object that calls stopLocalWakeInternal on the activity.
 */
package cn.valnemex.app

internal class LocalWakeEndCommand(
  private val activity: WebShellActivity,
) : () -> Unit {
  override fun invoke() { activity.stopLocalWakeInternal() }
}
