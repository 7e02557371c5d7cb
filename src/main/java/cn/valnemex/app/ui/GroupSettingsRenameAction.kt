/*
 * Group renaming runs from the dialog's text box. On success it shows a notice and then passes the
 * same loading, info and err states to reloadGroup, so a refresh follows only a rename that
 * worked.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatGroupInfo
import cn.valnemex.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hides the rename dialog, submits the trimmed name off the main thread, then reloads or reports the error. */
internal class GroupSettingsRenameAction(
    private val scope: CoroutineScope,
    private val showRename: MutableState<Boolean>,
    private val gid: Int,
    private val renameText: MutableState<String>,
    private val toast: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<ChatGroupInfo?>,
    private val err: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The dialog closes before the request starts, so it stays closed even when the rename
        // fails.
        showRename.value = false
        scope.launch {
            // Any exception thrown by the rename call is caught here and turned into the err text,
            // either its message or a fixed fallback.
            runCatching {
                // The text is read and trimmed when this block runs, so input such as "  A  " is
                // sent as "A".
                withContext(Dispatchers.IO) { Api.chatGroupRename(Session.token, gid, renameText.value.trim()) }
            }.onSuccess {
                toast.value = "群名已更新"
                reloadGroup(scope, loading, gid, info, err)
            }.onFailure { err.value = it.message ?: "改名失败" }
        }
    }
}
