package cn.valnemex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.MainActivity
import cn.valnemex.app.assistant.EngineHolder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.launch

/** 读入选中的图片：data URL 发给服务器，缩略图留在气泡里（解不出图时为 null）。 */
private fun readPickedImage(ctx: Context, uri: Uri): Pair<String, Bitmap?> {
    val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    val thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 4 })
    return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) to thumb
}

/** AI 对话：服务端保存的历史、发送（可带图片）、语音输入、清空记录。 */
@Composable
internal fun NotesAiPart() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = remember { EngineHolder.get(ctx) }
    val bubbles = remember { mutableStateListOf<AiBubble>() }
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<Pair<String, Bitmap?>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        notesCall { Api.aiHistory(Session.token) }
            .onSuccess { h -> bubbles.clear(); bubbles += h.map { AiBubble(it.role, it.content) } }
            .onFailure { error = it.message ?: "历史加载失败" }
    }
    LaunchedEffect(bubbles.size) { if (bubbles.isNotEmpty()) listState.animateScrollToItem(bubbles.size - 1) }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            notesCall { readPickedImage(ctx, uri) }.onSuccess { image = it }.onFailure { error = "图片读取失败" }
        }
    }

    fun send() {
        val img = image
        val text = input.trim().ifBlank { if (img != null) "请看这张图片" else return }
        val history = bubbles.filter { !it.pending }.map { it.role to it.text } + ("user" to text)
        bubbles += AiBubble("user", text, img?.second)
        bubbles += AiBubble("assistant", "正在思考…", pending = true)
        input = ""; image = null; busy = true; error = ""
        scope.launch {
            val r = notesCall { Api.aiChat(Session.token, history, img?.first.orEmpty()) }
            bubbles.removeAll { it.pending }
            r.onSuccess { bubbles += AiBubble("assistant", it) }.onFailure { error = it.message ?: "发送失败" }
            busy = false
        }
    }

    Column {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (bubbles.isEmpty()) "还没有对话记录" else "共 ${bubbles.size} 条", Modifier.weight(1f), fontSize = 12.sp)
            TextButton(enabled = !busy && bubbles.isNotEmpty(), onClick = {
                scope.launch {
                    notesCall { Api.aiClearHistory(Session.token) }
                        .onSuccess { bubbles.clear() }
                        .onFailure { error = it.message ?: "清空失败" }
                }
            }) { Text("清空记录") }
        }
        if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 12.dp), state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            itemsIndexed(bubbles) { _, b -> AiBubbleRow(b) }
        }
        image?.let { (_, thumb) ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                thumb?.let { Image(it.asImageBitmap(), "待发送图片", Modifier.size(48.dp)) }
                Text("已选图片", Modifier.weight(1f).padding(start = 6.dp), fontSize = 12.sp)
                TextButton(onClick = { image = null }) { Text("移除") }
            }
        }
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { pick.launch("image/*") }) { Text("图片") }
            TextButton(enabled = !busy, onClick = {
                (ctx as? MainActivity)?.ensureMic { ok ->
                    if (!ok) { error = "需要麦克风权限才能语音输入"; return@ensureMic }
                    engine.listenOnce(
                        { t -> scope.launch { input = (input + " " + t).trim() } },
                        { e -> scope.launch { error = e } },
                    )
                }
            }) { Text("语音") }
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("问点什么…") })
            Button(enabled = !busy && (input.isNotBlank() || image != null), onClick = { send() }, modifier = Modifier.padding(start = 6.dp)) {
                Text("发送")
            }
        }
    }
}

/** 一条气泡：自己的靠右（品牌蓝），AI 的靠左；等待中的斜体显示。 */
@Composable
private fun AiBubbleRow(b: AiBubble) {
    val mine = b.role != "assistant"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(12.dp))
                .background(if (mine) BrandBlue else MaterialTheme.colorScheme.surfaceVariant)
                .padding(10.dp),
        ) {
            b.thumb?.let { Image(it.asImageBitmap(), "图片", Modifier.size(120.dp).padding(bottom = 4.dp)) }
            Text(
                b.text, fontSize = 14.sp,
                color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface,
                fontStyle = if (b.pending) FontStyle.Italic else FontStyle.Normal,
            )
        }
    }
}
