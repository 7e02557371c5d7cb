/*
 * Callable that resets the shared confirm-action state to an empty string, so no group action
 * stays pending.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState

internal class ClearConfirmAction(
  private val confirmAction: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    setConfirmAction(confirmAction, "")
  }
}
