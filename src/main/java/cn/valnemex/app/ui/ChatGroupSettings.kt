/*
 * Shows the settings page for one group chat and sends every change to the server through Api
 * calls on the IO dispatcher. The composable holds all page state in remembered MutableState
 * values and passes them to helper functions, which post results back to info, toast and err.
 * Destructive and admin actions set an action string in confirmAction; a single AlertDialog reads
 * that string, and confirmText turns it into the prompt. Leaving the page calls onChanged with the
 * refreshed contact, or with null once the user has left or dissolved the group.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatGroupInfo
import cn.valnemex.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 群设置：群名、公告、入群确认与改名开关、成员（群主/管理员标记）、添加/移出、设管理员、退群、解散。
 * 返回时以刷新后的群交给 onChanged；退群或解散后交 null。
 */
@Composable
internal fun GroupSettingsPage(peer: ChatContact, selfId: Int, toast: MutableState<String>, onChanged: (ChatContact?) -> Unit) {
    // Group contacts carry a negated group id, so a contact with id -12 maps to group 12;
    // ChatScreen's join-request lookup uses the same convention.
    val gid = -peer.id
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<ChatGroupInfo?>(null) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val showRename = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    val showNotice = remember { mutableStateOf(false) }
    val noticeText = remember { mutableStateOf("") }
    val confirmAction = remember { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }

    // Keyed on gid, so the initial load runs once per group and runs again only if the page is
    // reused for a different group.
    LaunchedEffect(gid) { reloadGroup(scope, loading, gid, info, err) }
    val g = info.value
    // Copies the refreshed name, member count and notice into the contact so the conversation gets
    // the current values; any field falls back to the peer's old value while info is still null.
    val back = { onChanged(peer.copy(name = g?.name ?: peer.name, memberCount = g?.memberCount ?: peer.memberCount, notice = g?.notice ?: peer.notice)) }

    Column(Modifier.fillMaxSize()) {
        SubPageBar("群设置", back)
        if (err.value.isNotBlank()) ErrorLine(err.value)
        if (g == null) {
            if (loading.value) Text("加载中…", Modifier.padding(16.dp), color = Color.Gray)
            // Skips the body while info is null; the confirm and add dialogs below re-check g for
            // the same reason, because they are composed outside this Column.
            return@Column
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("群名称", color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.width(12.dp))
                Text(g.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (g.canRename) TextButton(onClick = { renameText.value = g.name; showRename.value = true }) { Text("改名", color = BrandBlue) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("群公告", Modifier.weight(1f), color = Color.Gray, fontSize = 13.sp)
                if (g.canManage) TextButton(onClick = { setNoticeText(noticeText, g.notice); setShowNotice(showNotice, true) }) { Text("发布公告", color = BrandBlue) }
            }
            Text(g.notice.ifBlank { "暂无公告" }, fontSize = 14.sp, color = if (g.notice.isBlank()) Color.Gray else Color.Unspecified)
            if (g.canManage) {
                // Each switch sends both flags, passing the other one through unchanged, so
                // toggling join confirmation off sends (false, current allowAllEditName).
                SwitchRow("入群需群主或管理员确认", g.joinConfirm) { saveGroupSettings(scope, gid, it, g.allowAllEditName, toast, loading, info, err) }
                SwitchRow("允许所有成员修改群名", g.allowAllEditName) { saveGroupSettings(scope, gid, g.joinConfirm, it, toast, loading, info, err) }
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("群成员（${g.memberCount}）", Modifier.weight(1f), color = Color.Gray, fontSize = 13.sp)
                TextButton(onClick = { showAdd = true }) { Text("添加成员", color = BrandBlue) }
            }
            g.members.forEach { mb ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(mb.name, fontSize = 15.sp)
                    if (mb.isOwner) Text(" 群主", fontSize = 11.sp, color = BrandOrange)
                    if (mb.isAdmin) Text(" 管理员", fontSize = 11.sp, color = BrandTeal)
                    Spacer(Modifier.weight(1f))
                    // The action string carries the target's new admin state, for example
                    // "admin:7:true" to promote member 7 and "admin:7:false" to demote them.
                    if (g.canSetAdmin && !mb.isOwner) {
                        TextButton(onClick = { setConfirmAction(confirmAction, "admin:${mb.id}:${!mb.isAdmin}") }) {
                            Text(if (mb.isAdmin) "取消管理员" else "设为管理员", fontSize = 12.sp)
                        }
                    }
                    // The owner and the viewer never get a remove button, and a non-owner manager
                    // sees none for admins, so only the owner can remove an admin.
                    if (g.canManage && !mb.isOwner && mb.id != selfId && (g.isOwner || !mb.isAdmin)) {
                        TextButton(onClick = { setConfirmAction(confirmAction, "remove:${mb.id}") }) { Text("移出", fontSize = 12.sp, color = Color(0xFFE53935)) }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The same button dissolves the group for the owner and leaves it for everyone else,
            // and the confirm dialog words the prompt to match.
            Button(
                onClick = { setConfirmAction(confirmAction, if (g.isOwner) "dissolve" else "leave") },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
            ) { Text(if (g.isOwner) "解散群聊" else "退出群聊") }
            Spacer(Modifier.height(16.dp))
        }
    }

    if (showRename.value) {
        AlertDialog(
            onDismissRequest = GroupSettingsHideRename(showRename),
            title = { Text("修改群名") },
            text = { OutlinedTextField(renameText.value, groupRenameHandler(renameText), singleLine = true, supportingText = { Text("${renameText.value.length}/30") }) },
            confirmButton = {
                TextButton(enabled = renameText.value.isNotBlank(),
                    onClick = GroupSettingsRenameAction(scope, showRename, gid, renameText, toast, loading, info, err)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = GroupSettingsHideRename(showRename)) { Text("取消") } },
        )
    }
    if (showNotice.value) {
        AlertDialog(
            onDismissRequest = ClearNoticeAction(showNotice),
            title = { Text("发布群公告") },
            text = { OutlinedTextField(noticeText.value, NoticeTextLimit(noticeText), minLines = 3, supportingText = { Text("${noticeText.value.length}/500") }) },
            confirmButton = { TextButton(onClick = GroupNoticeClick(scope, showNotice, gid, noticeText, toast, loading, info, err)) { Text("发布") } },
            dismissButton = { TextButton(onClick = ClearNoticeAction(showNotice)) { Text("取消") } },
        )
    }
    val act = getConfirmAction(confirmAction)
    // An empty action string means no confirmation is pending.
    if (act.isNotEmpty() && g != null) {
        AlertDialog(
            onDismissRequest = ClearConfirmAction(confirmAction),
            text = { Text(confirmText(act, g)) },
            confirmButton = { TextButton(onClick = GroupActionClick(scope, confirmAction, gid, selfId, onChanged, toast, loading, info, err)) { Text("确定") } },
            dismissButton = { TextButton(onClick = ClearConfirmAction(confirmAction)) { Text("取消") } },
        )
    }
    if (showAdd && g != null) {
        AddMembersDialog(g, onDismiss = { showAdd = false }) { ids ->
            showAdd = false
            scope.launch {
                // The call returns two counts; with 3 added and 2 pending the toast reads "已加入 3
                // 人，2 人待群主或管理员审批", and the pending part is omitted when the pending count is 0.
                runCatching { withContext(Dispatchers.IO) { Api.chatGroupAdd(Session.token, gid, ids) } }
                    .onSuccess { (added, pending) ->
                        setToast(toast, "已加入 $added 人" + if (pending > 0) "，$pending 人待群主或管理员审批" else "")
                        reloadGroup(scope, loading, gid, info, err)
                    }
                    .onFailure { setErr(err, it.message ?: "添加失败") }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 从联系人中勾选尚未入群的人。 */
@Composable
private fun AddMembersDialog(g: ChatGroupInfo, onDismiss: () -> Unit, onAdd: (List<Int>) -> Unit) {
    val all = remember { mutableStateOf<List<ChatContact>>(emptyList()) }
    val picked = remember { mutableStateOf<Set<Int>>(emptySet()) }
    LaunchedEffect(Unit) {
        // Current member ids are captured before loading so the picker offers only people who are
        // not already in the group; group entries are also dropped.
        val ids = g.members.map { it.id }.toSet()
        // A failed load is swallowed and leaves an empty picker rather than showing an error.
        all.value = runCatching { withContext(Dispatchers.IO) { loadGroupContacts() } }.getOrDefault(emptyList())
            .filter { !it.isGroup && it.id !in ids }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加成员") },
        text = { ContactPicker(all.value, picked) },
        confirmButton = { TextButton(enabled = picked.value.isNotEmpty(), onClick = { onAdd(picked.value.toList()) }) { Text("添加") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Saves both group switches together; on success it shows a toast and passes the shared state to
 * reloadGroup so the switches redraw from server data, and on failure it writes the message to
 * err.
 */
private fun saveGroupSettings(
    scope: CoroutineScope, gid: Int, joinConfirm: Boolean, allowAllEditName: Boolean, toast: MutableState<String>,
    loading: MutableState<Boolean>, info: MutableState<ChatGroupInfo?>, err: MutableState<String>,
) {
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { Api.chatGroupSettings(Session.token, gid, joinConfirm, allowAllEditName) } }
            .onSuccess { setToast(toast, "已更新"); reloadGroup(scope, loading, gid, info, err) }
            .onFailure { setErr(err, it.message ?: "保存失败") }
    }
}

/** 确认对话框的提示语，按 GroupActionRequest 的动作串。 */
private fun confirmText(act: String, g: ChatGroupInfo): String {
    // Takes the member id from the second colon-separated field; "dissolve" and "leave" have no
    // such field, so who stays empty and is not used by their prompts.
    val who = g.members.find { it.id == act.split(":").getOrNull(1)?.toIntOrNull() }?.name ?: ""
    return when {
        act == "dissolve" -> "解散后群聊记录将被清除，确定解散「${g.name}」？"
        act == "leave" -> "确定退出「${g.name}」？"
        // The remove check comes before the ":true" suffix test, so every other string that
        // reaches else is treated as a demotion.
        act.startsWith("remove:") -> "确定将 $who 移出群聊？"
        act.endsWith(":true") -> "将 $who 设为管理员？"
        else -> "取消 $who 的管理员？"
    }
}
