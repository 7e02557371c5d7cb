/*
 * Callable that sets the shared notice-dialog flag to false without publishing anything.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState

internal class ClearNoticeAction(
  private val showNotice: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    setShowNotice(showNotice, false)
  }
}
