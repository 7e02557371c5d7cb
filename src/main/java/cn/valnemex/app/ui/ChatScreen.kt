/*
 * Hosts the internal messaging screen, switching between the contact list, one conversation and
 * group settings by using only the remembered peer and settings state. The contact list and
 * pending join requests load through loadContactList, which runs again after leaving a
 * conversation, after leaving or dissolving a group, and after creating a new one. Dialogs on this
 * screen handle join requests and group creation, and ChatToast shows short messages shared with
 * the child pages. The internal helpers below supply the shared picker, error line, toast,
 * last-message preview and time label used by the chat pages.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatJoinRequest
import cn.valnemex.app.data.Session
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 内线消息：联系人与群 → 会话 → 群设置。 */
@Composable
fun ChatScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Falls back to 0 when no user is signed in, so that no member row can match self in group
    // settings.
    val selfId = remember { Session.user?.id ?: 0 }
    val contacts = remember { mutableStateOf<List<ChatContact>>(emptyList()) }
    val requests = remember { mutableStateOf<List<ChatJoinRequest>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val toast = remember { mutableStateOf("") }
    val showRequests = remember { mutableStateOf(false) }
    var showNewGroup by remember { mutableStateOf(false) }
    var peer by remember { mutableStateOf<ChatContact?>(null) }
    var settings by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { loadContactList(scope, loading, contacts, err, requests, true) }

    Box(Modifier.fillMaxSize()) {
        val p = peer
        // Branch order matters: settings is only honoured while a peer is open, and clearing peer
        // always returns to the list.
        when {
            p != null && settings -> GroupSettingsPage(p, selfId, toast) { changed ->
                settings = false
                peer = changed
                // A null result means the group is gone for this user, so the page falls back to
                // the list and reloads it to drop the group.
                if (changed == null) loadContactList(scope, loading, contacts, err, requests, true)
            }
            p != null -> ConversationPage(p, toast, onOpenSettings = { settings = true }, onBack = {
                peer = null
                scope.launch {
                    // Marking the chat read runs first on the IO dispatcher, and the list reload
                    // starts only after it finishes.
                    withContext(Dispatchers.IO) { markChatReadOnLeave(p) }
                    loadContactList(scope, loading, contacts, err, requests, true)
                }
            })
            else -> Column(Modifier.fillMaxSize()) {
                SubPageBar("内线消息", onBack) {
                    if (requests.value.isNotEmpty()) {
                        TextButton(onClick = { showRequests.value = true }) { Text("入群申请 ${requests.value.size}", color = BrandOrange) }
                    }
                    TextButton(onClick = { showNewGroup = true }) { Text("发起群聊", color = BrandBlue) }
                }
                if (err.value.isNotBlank()) ErrorLine(err.value)
                // The loading text appears only while the list is empty, so a refresh keeps the
                // current rows visible.
                if (loading.value && contacts.value.isEmpty()) Text("加载中…", Modifier.padding(16.dp), color = Color.Gray)
                val list = contacts.value
                LazyColumn(Modifier.weight(1f)) {
                    items(list.size, key = ItemKeyAt({ (it as ChatContact).id }, list), contentType = ItemContentTypeAt(NullKey, list)) { i ->
                        ContactRow(list[i]) { peer = list[i] }
                        HorizontalDivider(Modifier.padding(start = 64.dp), color = Color(0x11000000))
                    }
                }
            }
        }
        ChatToast(toast, Modifier.align(Alignment.BottomCenter))
    }

    if (showRequests.value) {
        AlertDialog(
            onDismissRequest = { showRequests.value = false },
            title = { Text("入群申请") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    requests.value.forEach { r ->
                        val group = contacts.value.find { it.isGroup && it.id == -r.groupId }?.name ?: "群聊"
                        Text("${r.inviter} 邀请 ${r.name} 加入「$group」", fontSize = 14.sp)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = RequestDecideAction(scope, r, loading, contacts, err, requests)) { Text("拒绝", color = Color.Gray) }
                            TextButton(onClick = RequestDecideWithToastAction(scope, r, toast, showRequests, loading, contacts, err, requests)) { Text("同意") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showRequests.value = false }) { Text("关闭") } },
        )
    }

    if (showNewGroup) {
        NewGroupDialog(onDismiss = { showNewGroup = false }) { g ->
            showNewGroup = false
            // Opens the newly created group directly while the list reloads in the background.
            peer = g
            loadContactList(scope, loading, contacts, err, requests)
        }
    }
}

/** 联系人或群的一行：头像、名称、最后一条消息、时间与未读数。 */
@Composable
private fun ContactRow(c: ChatContact, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Groups show a teal avatar with a fixed character, while people show a blue avatar with
        // the first character of their name.
        Box(Modifier.size(40.dp).background(if (c.isGroup) BrandTeal else BrandBlue, CircleShape), contentAlignment = Alignment.Center) {
            Text(if (c.isGroup) "群" else c.name.take(1), color = Color.White, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.width(6.dp))
                Text(c.title, fontSize = 11.sp, color = Color.Gray)
            }
            val last = lastPreview(c)
            if (last.isNotBlank()) Text(last, fontSize = 13.sp, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // A lastAt of 0 means there has been no message yet, so the row shows no time and
            // lastPreview returns an empty string.
            if (c.lastAt > 0) Text(chatTime(c.lastAt), fontSize = 11.sp, color = Color.Gray)
            if (c.unread > 0) {
                Box(Modifier.padding(top = 3.dp).background(Color(0xFFE53935), RoundedCornerShape(9.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) {
                    Text("${c.unread}", color = Color.White, fontSize = 11.sp)
                }
            }
        }
    }
}

/** 新建群：群名（可不填）+ 勾选联系人。 */
@Composable
private fun NewGroupDialog(onDismiss: () -> Unit, onCreated: (ChatContact) -> Unit) {
    val scope = rememberCoroutineScope()
    val all = remember { mutableStateOf<List<ChatContact>>(emptyList()) }
    val picked = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadGroupContacts() } }
            .onSuccess { list -> all.value = list.filter { !it.isGroup } }
            .onFailure { error = it.message ?: "加载失败" }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发起群聊") },
        text = {
            Column {
                // The group name is capped at 30 characters while typing; a blank name is sent
                // trimmed as an empty string.
                OutlinedTextField(name, { name = it.take(30) }, label = { Text("群名（可不填）") }, singleLine = true)
                ContactPicker(all.value, picked)
                if (error.isNotBlank()) ErrorLine(error)
            }
        },
        confirmButton = {
            TextButton(enabled = picked.value.isNotEmpty() && !busy, onClick = {
                busy = true
                scope.launch {
                    // busy disables the create button until this request finishes, and a null
                    // result from the API is shown as a creation failure.
                    runCatching { withContext(Dispatchers.IO) { Api.chatGroupCreate(Session.token, name.trim(), picked.value.toList()) } }
                        .onSuccess { g -> if (g != null) onCreated(g) else error = "创建失败" }
                        .onFailure { error = it.message ?: "创建失败" }
                    // Reset after both success and failure so the user can retry.
                    busy = false
                }
            }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 可勾选的联系人列表（GroupSettingsPickToggle 切换）。 */
@Composable
internal fun ContactPicker(contacts: List<ChatContact>, picked: MutableState<Set<Int>>) {
    Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
        contacts.forEach { c ->
            val toggle = GroupSettingsPickToggle(c, picked)
            Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = c.id in picked.value, onCheckedChange = { toggle() })
                Text(c.name)
                Spacer(Modifier.width(6.dp))
                Text(c.title, fontSize = 11.sp, color = Color.Gray)
            }
        }
    }
}

@Composable
internal fun ErrorLine(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
}

/** 页内提示条，4 秒后消失。 */
@Composable
internal fun ChatToast(toast: MutableState<String>, modifier: Modifier) {
    val text = toast.value
    // Keyed on the text, so a new message cancels the pending clear and restarts the 4-second
    // timer, and only the text that is still showing gets cleared.
    LaunchedEffect(text) { if (text.isNotBlank()) { delay(4000); toast.value = "" } }
    if (text.isNotBlank()) {
        // A plain background, not a Surface, so taps pass through to the page below.
        Text(text, modifier.padding(start = 24.dp, end = 24.dp, bottom = 18.dp)
            .background(MaterialTheme.colorScheme.inverseSurface, RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 9.dp),
            color = MaterialTheme.colorScheme.inverseOnSurface, fontSize = 12.sp)
    }
}

/** 联系人列表里最后一条消息的预览。 */
internal fun lastPreview(c: ChatContact): String = when {
    c.lastAt == 0L -> ""
    c.lastKind == "voice" -> "[语音]"
    c.lastKind == "image" -> "[图片]"
    c.lastKind == "recall" -> "[消息已撤回]"
    else -> c.lastBody
}

/** 今天的只显示时分，其余显示月日。 */
internal fun chatTime(at: Long): String {
    // Compares year-month-day strings for the current moment and the message time in the default
    // time zone; a message sent earlier today at 09:05 shows "09:05", while any other day shows
    // its date in MM-dd form.
    val day = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    val today = day.format(Date()) == day.format(Date(at))
    return SimpleDateFormat(if (today) "HH:mm" else "MM-dd", Locale.CHINA).format(Date(at))
}
