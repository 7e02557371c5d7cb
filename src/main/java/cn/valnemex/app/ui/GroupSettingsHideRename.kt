/*
 * A callable that closes the rename dialog by setting its shared flag to false.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState

internal class GroupSettingsHideRename(private val showRename: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRename.value = false
    }
}
