/*
 * Renders one conversation with a contact or group. It loads the message list, shows each message
 * as a bubble, and sends text, voice and images, each followed by a reload. Screen state lives in
 * remembered MutableState holders that are passed by reference to helpers such as loadMessages and
 * setErr, so those helpers change what is shown. Burn-after-reading messages whose deadline has
 * passed are filtered out on every composition, and a timed effect reloads once the earliest
 * visible deadline passes. Long-pressing a message opens a menu to quote, recall, forward or view
 * it, and separate dialogs handle forwarding, viewing and clearing or deleting.
 */
package cn.valnemex.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.MainActivity
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatMsg
import cn.valnemex.app.data.Session
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一段会话：消息、引用、阅后即焚、语音、图片、撤回、转发、查看、清空/删除。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationPage(peer: ChatContact, toast: MutableState<String>, onOpenSettings: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Kept as MutableState objects rather than delegated vars, so the same holders can be handed
    // to helper functions.
    val msgs = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val quote = remember { mutableStateOf<ChatMsg?>(null) }
    // Burn seconds for the next message sent; 0 means off.
    val burn = remember { mutableIntStateOf(0) }
    val recBusy = remember { mutableStateOf(false) }
    val msgMenu = remember { mutableStateOf<ChatMsg?>(null) }
    val forward = remember { mutableStateOf<ChatMsg?>(null) }
    val viewer = remember { mutableStateOf<ChatMsg?>(null) }
    // Holds the one voice player in use. Starting another voice releases it first, and leaving the
    // page can release it.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // An empty value means no dialog; "clear" or "delete" picks the confirmation text and the
    // action.
    var confirm by remember { mutableStateOf("") }

    LaunchedEffect(peer.id) {
        // Keyed on peer.id. Opening or switching conversations first runs markChatReadOnOpen on
        // the IO dispatcher, then loads the messages and scrolls to the bottom.
        withContext(Dispatchers.IO) { markChatReadOnOpen(peer) }
        loadMessages(scope, loading, msgs, peer, err, listState, scrollToBottom = true)
    }
    DisposableEffect(Unit) { ConversationPlayerDispose(this, player) }
    // A cancelled pick gives a null uri, and nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Reading and uploading run on IO. A failure passes its message to setErr and skips
            // the reload.
            runCatching { withContext(Dispatchers.IO) { sendChatImage(ctx, uri, peer) } }
                .onSuccess { loadMessages(scope, loading, msgs, peer, err, listState, scrollToBottom = true) }
                .onFailure { setErr(err, it.message ?: "图片发送失败") }
        }
    }

    // 已读后的阅后即焚消息到点即隐藏，并在那时重新拉取
    val now = System.currentTimeMillis()
    // A burnAt of 0 means no deadline yet. Otherwise a message stays only while its deadline is in
    // the future: burnAt = now + 5000 is kept, and now − 1 is hidden.
    val shown = msgs.value.filter { it.burnAt == 0L || it.burnAt > now }
    LaunchedEffect(msgs.value) {
        // The effect uses the now and shown values from the composition that started it. With no
        // pending deadline it returns without scheduling anything.
        val next = shown.filter { it.burnAt > 0 }.minOfOrNull { it.burnAt } ?: return@LaunchedEffect
        // Always positive, because shown holds only deadlines later than now. For example, a
        // deadline 10000 ms away waits 10300 ms, and the reload restarts this effect with the new
        // list.
        delay(next - now + 300)
        loadMessages(scope, loading, msgs, peer, err, listState)
    }

    Column(Modifier.fillMaxSize()) {
        SubPageBar(peer.name, onBack) {
            if (peer.isGroup) TextButton(onClick = onOpenSettings) { Text("群设置", color = BrandBlue) }
            TextButton(onClick = { confirm = "clear" }) { Text("清空") }
            if (!peer.isGroup) TextButton(onClick = { confirm = "delete" }) { Text("删除") }
        }
        if (err.value.isNotBlank()) ErrorLine(err.value)
        LazyColumn(Modifier.weight(1f), state = listState) {
            // Items are keyed by message id, so bubbles keep their identity across reloads.
            items(shown.size, key = ItemKeyAt({ (it as ChatMsg).id }, shown), contentType = ItemContentTypeAt(NullKey, shown)) { i ->
                val m = shown[i]
                MessageBubble(m, peer.isGroup, now,
                    onLongPress = if (m.recalled) RecalledMessageNoLongPress else ({ msgMenu.value = m }),
                    onClick = when {
                        m.recalled -> MessageBubbleNoClick
                        m.kind == "voice" -> ({ playVoice(player, m) })
                        else -> ({ viewer.value = m })
                    })
            }
        }
        quote.value?.let { q ->
            Row(Modifier.fillMaxWidth().background(Color(0x11000000)).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("引用 ${q.senderName}：${chatMsgText(q)}", Modifier.weight(1f), fontSize = 12.sp, color = Color.Gray,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = { setQuote(quote, null) }) { Text("✕") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each tap moves the burn setting to the next step of nextBurn's cycle.
            TextButton(onClick = { setBurn(burn, nextBurn(getBurn(burn))) }) {
                Text(if (getBurn(burn) == 0) "焚" else "焚${getBurn(burn)}秒", color = if (getBurn(burn) == 0) Color.Gray else BrandOrange)
            }
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("输入消息") }, maxLines = 4)
            Button(enabled = input.isNotBlank(), modifier = Modifier.padding(start = 6.dp), onClick = {
                val text = input.trim()
                scope.launch {
                    // The text was trimmed at tap time, and the current quote and burn setting are
                    // sent with it.
                    runCatching { withContext(Dispatchers.IO) { sendTextChat(peer, text, quote.value, burn) } }
                        .onSuccess {
                            // Input, quote and burn are reset only on success. After a failure
                            // they stay in place for a retry.
                            input = ""
                            setQuote(quote, null)
                            setBurn(burn, 0)
                            loadMessages(scope, loading, msgs, peer, err, listState, scrollToBottom = true)
                        }
                        .onFailure { setErr(err, it.message ?: "发送失败") }
                }
            }) { Text("发送") }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
            // One button both starts and cancels recording. While recording, a tap cancels the
            // recorder. Otherwise it asks for the microphone through MainActivity, and does
            // nothing if the context is not a MainActivity.
            TextButton(onClick = {
                if (recBusy.value) Recorder.cancel()
                else (ctx as? MainActivity)?.ensureMic { ok ->
                    if (!ok) setErr(err, "需要麦克风权限才能发语音")
                    else {
                        // Busy is set before the launch, so the label changes at once.
                        setRecBusy(recBusy, true)
                        scope.launch { recordVoiceBody(recBusy, err, peer, quote, burn, scope, loading, msgs, listState) }
                    }
                }
            }) { Text(if (recBusy.value) "● 录音中，点此结束" else "语音", color = if (recBusy.value) BrandOrange else BrandBlue) }
            TextButton(onClick = { pickImage.launch("image/*") }) { Text("图片", color = BrandBlue) }
        }
    }

    // The recall action is built only while the menu is open, and it is offered only for messages
    // the user sent.
    msgMenu.value?.let { m ->
        val recall = RecallMenuItem(scope, msgMenu, m, loading, msgs, peer, err, listState)
        AlertDialog(
            onDismissRequest = { msgMenu.value = null },
            title = { Text("消息") },
            text = {
                Column {
                    MenuRow("引用") { setQuote(quote, m); msgMenu.value = null }
                    if (m.mine) MenuRow("撤回") { recall() }
                    // MenuRow passes its label to the chosen action, which is why these actions
                    // take a String.
                    MenuRow("转发", ForwardMenuItem(m, forward, msgMenu))
                    MenuRow("查看", ViewerMenuItem(m, viewer, msgMenu))
                }
            },
            confirmButton = { TextButton(onClick = { msgMenu.value = null }) { Text("取消") } },
        )
    }
    forward.value?.let { m -> ForwardDialog(m, peer, forward, toast) }
    viewer.value?.let { m ->
        AlertDialog(
            onDismissRequest = ViewerCloseAction(viewer),
            title = { Text(m.senderName) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Images fill the width, up to 420 dp tall, inside a scrolling column. Other
                    // kinds show their bubble text.
                    if (m.kind == "image") ChatImage(m.mediaUrl, Modifier.fillMaxWidth().heightIn(max = 420.dp))
                    else Text(chatMsgText(m))
                    CardBlock(m)
                    Text(chatTime(m.createdAt), fontSize = 11.sp, color = Color.Gray)
                }
            },
            confirmButton = { TextButton(onClick = ViewerCloseAction(viewer)) { Text("关闭") } },
            dismissButton = { TextButton(onClick = ForwardButtonAction(m, forward, viewer)) { Text("转发") } },
        )
    }
    if (confirm.isNotEmpty()) {
        // Delete is offered only for private chats. The choice is read into del before confirm is
        // cleared, so the request gets the right kind.
        AlertDialog(
            onDismissRequest = { confirm = "" },
            text = { Text(if (confirm == "delete") "删除与 ${peer.name} 的会话？聊天记录将不再显示。" else "清空与 ${peer.name} 的聊天记录？") },
            confirmButton = {
                TextButton(onClick = {
                    val del = confirm == "delete"
                    confirm = ""
                    scope.launch { conversationRequest(del, onBack, peer, scope, loading, msgs, err, listState) }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { confirm = "" }) { Text("取消") } },
        )
    }
}

/** 选择转发对象（除当前会话外的联系人和群）。 */
@Composable
private fun ForwardDialog(msg: ChatMsg, peer: ChatContact, forward: MutableState<ChatMsg?>, toast: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val targets = remember { mutableStateOf<List<ChatContact>>(emptyList()) }
    // Keyed on the message. A failed fetch leaves an empty list, and the current conversation is
    // never offered as a target.
    LaunchedEffect(msg.id) {
        targets.value = runCatching { withContext(Dispatchers.IO) { fetchConversationContacts() } }.getOrDefault(emptyList())
            .filter { it.id != peer.id }
    }
    AlertDialog(
        onDismissRequest = ForwardCloseAction(forward),
        title = { Text("转发给") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                targets.value.forEach { c ->
                    TextButton(onClick = ForwardConfirmAction(msg, c, scope, forward, toast)) { Text(c.name) }
                }
            }
        },
        confirmButton = { TextButton(onClick = ForwardCloseAction(forward)) { Text("取消") } },
    )
}

@Composable
private fun MenuRow(label: String, onPick: (String) -> Unit) {
    TextButton(onClick = { onPick(label) }, modifier = Modifier.fillMaxWidth()) { Text(label, Modifier.fillMaxWidth()) }
}

/** 一条消息：撤回提示，或气泡（引用、正文/语音/图片、卡片）加阅后即焚与已读状态。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(m: ChatMsg, isGroup: Boolean, now: Long, onLongPress: () -> Unit = MessageBubbleNoLongPress, onClick: () -> Unit = MessageBubbleNoClick) {
    // A recalled message is drawn as a centred grey notice with no bubble, so it takes no click or
    // long press.
    if (m.recalled) {
        Text(chatMsgText(m), Modifier.fillMaxWidth().padding(6.dp), textAlign = TextAlign.Center, fontSize = 12.sp, color = Color.Gray)
        return
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        // Sender names appear only on other people's messages in groups.
        if (isGroup && !m.mine) Text(m.senderName, fontSize = 11.sp, color = Color.Gray)
        Surface(
            Modifier.widthIn(max = 280.dp).combinedClickable(onClick = onClick, onLongClick = onLongPress),
            shape = RoundedCornerShape(12.dp),
            color = if (m.mine) BrandBlue.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(10.dp)) {
                // A positive quoteId marks a quoted reply.
                if (m.quoteId > 0) {
                    Text("${m.quoteSender}：${m.quoteText}", Modifier.background(Color(0x0F000000)).padding(4.dp),
                        fontSize = 11.sp, color = Color.Gray, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (m.kind == "image") ChatImage(m.mediaUrl, Modifier.size(160.dp)) else Text(chatMsgText(m), fontSize = 15.sp)
                CardBlock(m)
            }
        }
        // Blank parts are dropped and the rest are joined. For example, "阅后即焚 10秒" and "已读" give
        // "阅后即焚 10秒 · 已读". The line turns orange for any burn message.
        val status = listOf(burnLabel(m, now), if (m.mine) readLabel(m) else "").filter { it.isNotBlank() }.joinToString(" · ")
        if (status.isNotEmpty()) Text(status, fontSize = 10.sp, color = if (m.burnSeconds > 0) BrandOrange else Color.Gray)
    }
}

@Composable
private fun CardBlock(m: ChatMsg) {
    // No card is drawn without a title, even if a subtitle or summary is set.
    if (m.cardTitle.isBlank()) return
    Column(Modifier.padding(top = 6.dp).background(Color(0x0F000000), RoundedCornerShape(8.dp)).padding(8.dp)) {
        Text(m.cardTitle, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        if (m.cardSubtitle.isNotBlank()) Text(m.cardSubtitle, fontSize = 12.sp, color = Color.Gray)
        if (m.cardSummary.isNotBlank()) Text(m.cardSummary, fontSize = 12.sp)
    }
}

/** 从服务器取回图片并显示；取不到时显示 [图片]。 */
@Composable
private fun ChatImage(url: String, modifier: Modifier) {
    // Keyed on url. The value is null until loading finishes, so the placeholder text shows first
    // and stays if the download or decoding fails.
    val bmp by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // decodeByteArray returns null for bytes it cannot decode.
            runCatching { URL(chatMediaUrl(url)).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }.getOrNull()
        }
    }
    val b = bmp
    if (b != null) Image(b, "图片", modifier, contentScale = ContentScale.Fit) else Text("[图片]", fontSize = 15.sp)
}

/** 服务器返回的文件地址多为 /files/... 相对路径。 */
internal fun chatMediaUrl(url: String): String = if (url.startsWith("http")) url else Api.BASE + url

/** 播放语音消息；前一段先释放（离开会话时由 ConversationPlayerDispose 释放）。 */
private fun playVoice(player: MutableState<MediaPlayer?>, m: ChatMsg) {
    // The previous player is released first, so two voices never overlap.
    runCatching { player.value?.release() }
    // A failure during setup leaves null, so the tap plays nothing.
    player.value = runCatching {
        MediaPlayer().apply {
            setDataSource(chatMediaUrl(m.mediaUrl))
            setOnPreparedListener { it.start() }
            // An asynchronous prepare keeps network setup off the main thread, and playback starts
            // from the prepared listener.
            prepareAsync()
        }
    }.getOrNull()
}

/** 读取选中的图片，上传后作为图片消息发出。 */
private fun sendChatImage(ctx: Context, uri: Uri, peer: ChatContact) {
    // A null stream becomes an IOException, which the caller's runCatching turns into an error
    // message.
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw java.io.IOException("读取图片失败")
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    // Uses the text after the last slash of the uri's final segment, or image.jpg when that is
    // missing or blank.
    val name = uri.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "image.jpg"
    // The upload comes first, and the url it returns is what gets sent. If the upload throws, no
    // message is sent.
    val url = Api.chatUploadImage(Session.token, bytes, mime, name)
    Api.chatSendImage(Session.token, peer.id, url, name, mime, bytes.size)
}

/** 阅后即焚秒数依次切换：关 → 10 → 30 → 60 → 关。 */
private fun nextBurn(s: Int) = when (s) { 0 -> 10; 10 -> 30; 30 -> 60; else -> 0 }

/** 气泡正文：撤回提示、语音时长、图片占位或文字。 */
internal fun chatMsgText(m: ChatMsg): String = when {
    // Recall is checked before kind, so a recalled voice or image message shows the recall notice.
    m.recalled -> if (m.mine) "你撤回了一条消息" else "${m.senderName} 撤回了一条消息"
    m.kind == "voice" -> "▶ 语音 ${m.mediaDuration}″"
    m.kind == "image" -> "[图片]"
    else -> m.body
}

/** 阅后即焚：未读时显示秒数，已读后显示剩余时间。 */
internal fun burnLabel(m: ChatMsg, now: Long): String = when {
    m.burnSeconds <= 0 -> ""
    // A burnAt at or below 0 means the message is not yet read, so the full burn time is shown.
    // Otherwise the remaining time rounds up to whole seconds, with a floor of 0: 1500 ms left
    // shows 2, and 1 ms left shows 1.
    m.burnAt <= 0 -> "阅后即焚 ${m.burnSeconds}秒"
    else -> "${maxOf(0L, (m.burnAt - now + 999) / 1000)}秒后焚毁"
}

/** 自己发出的消息：私聊显示已读/未读，群聊显示已读人数。 */
internal fun readLabel(m: ChatMsg): String = when {
    // A readTotal above 1 is a group count, such as 3/5. Otherwise any positive read count means
    // the single peer has read the message.
    m.readTotal > 1 -> "${m.readCount}/${m.readTotal} 已读"
    m.readCount > 0 -> "已读"
    else -> "未读"
}
