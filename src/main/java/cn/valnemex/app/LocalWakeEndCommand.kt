package cn.valnemex.app

internal class LocalWakeEndCommand(
  private val activity: WebShellActivity,
) : kotlin.jvm.functions.Function0<Unit> {
  /**
   * Ending a command uses the same call that stops local wake.
   */
  override fun invoke() { activity.stopLocalWakeInternal() }
}
