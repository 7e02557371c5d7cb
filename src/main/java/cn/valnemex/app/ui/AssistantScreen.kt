/*
 * Shows the voice assistant page, with everything driven by the engine's state flow: status text,
 * a level bar, the wake switch, the conversation list, a typed-command field and a one-shot talk
 * button. Actions that open the microphone first pass through MainActivity.ensureMic. A refusal
 * leaves a note under the switch and starts nothing. Typed commands and the pause button go
 * straight to the engine.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.MainActivity
import cn.valnemex.app.assistant.AssistantEngine
import cn.valnemex.app.data.Session

/** 小麻AI：状态、电平、对话，按一下说话 / 键入指令 / 语音唤醒开关。 */
@Composable
fun AssistantScreen(activity: MainActivity, engine: AssistantEngine, visible: Boolean, onOpenChat: () -> Unit) {
    // Every emission of the engine state recomposes the whole page.
    val st by engine.state.collectAsState()
    var input by remember { mutableStateOf("") }
    var micNote by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // 回到本页时，按上次的设置恢复唤醒监听
    LaunchedEffect(visible) {
        // AppRoot composes this page only on tab 1, so each return to the tab starts this effect
        // afresh. Wake resumes only when the saved setting is on, wake is not already running and
        // permission was already granted. This path never asks for permission.
        if (visible && Session.awakeEnabled && !engine.state.value.wakeOn && activity.hasAudioPermission) engine.startWake()
    }
    LaunchedEffect(st.messages.size) {
        // Keyed on the message count, so only an added or removed message scrolls to the last
        // item; editing a message in place does not.
        if (st.messages.isNotEmpty()) listState.animateScrollToItem(st.messages.size - 1)
    }

    // Wraps an action so it runs only after permission is confirmed. A grant clears any earlier
    // refusal note, and a refusal sets the note.
    fun withMic(go: () -> Unit) = activity.ensureMic { ok ->
        micNote = if (ok) "" else "没有麦克风权限，请在系统设置里允许录音"
        if (ok) go()
    }

    Column(Modifier.fillMaxSize()) {
        SubPageBar("小麻AI", null) { TextButton(onClick = onOpenChat) { Text("消息", color = BrandBlue) } }
        Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(st.status, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                // 峰值 0–32767，8000 以上就算满格
                LinearProgressIndicator(
                    progress = { (st.level / 8000f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = BrandTeal,
                )
                // The whole row acts as the toggle. Switching on goes through the permission
                // check, while switching off stops wake directly.
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp)
                        .toggleable(value = st.wakeOn, onValueChange = { on -> if (on) withMic { engine.startWake() } else engine.stopWake() }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("语音唤醒「小麻」", Modifier.weight(1f), fontSize = 13.sp)
                    // A null onCheckedChange makes the Switch display-only, so taps reach the
                    // row's toggleable instead of the switch.
                    Switch(checked = st.wakeOn, onCheckedChange = null)
                }
                if (st.wakeOn) TextButton(onClick = { engine.pause() }) { Text("暂停聆听", color = BrandOrange) }
                if (micNote.isNotBlank()) Text(micNote, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                if (st.debug.isNotBlank()) {
                    Text(st.debug, fontSize = 11.sp, lineHeight = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Messages with role "me" sit on the right in brand blue. Every other role is drawn on
            // the left as a reply.
            items(st.messages) { m ->
                val me = m.role == "me"
                Box(Modifier.fillMaxWidth().padding(vertical = 2.dp), contentAlignment = if (me) Alignment.CenterEnd else Alignment.CenterStart) {
                    Text(
                        m.text,
                        modifier = Modifier
                            .widthIn(max = 290.dp)
                            .background(if (me) BrandBlue else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (me) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入指令，如：打开待办", fontSize = 13.sp) },
                singleLine = true,
            )
            // Input is cleared as soon as the command is handed off. The button stays disabled
            // while the text is blank.
            TextButton(
                enabled = input.isNotBlank(),
                onClick = { engine.command(input); input = "" },
            ) { Text("发送") }
        }
        // Disabled while the engine reports busy, so a second recording cannot start over the
        // first.
        Button(
            onClick = { withMic { engine.talkOnce() } },
            enabled = !st.busy,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
            shape = RoundedCornerShape(24.dp),
        ) { Text(if (st.busy) "正在听…" else "按一下说话", fontSize = 16.sp) }
    }
}
