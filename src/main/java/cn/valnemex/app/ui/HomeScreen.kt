package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.MonthSummary
import cn.valnemex.app.data.ScheduleToday
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.TodoItem
import cn.valnemex.app.data.UserInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 工作台：本月概况、今日值班、未完成的待办和常用入口。 */
@Composable
fun HomeScreen(
    user: UserInfo,
    onOpenWork: () -> Unit,
    onOpenTodos: () -> Unit,
    onOpenReview: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenToolbox: (Int) -> Unit,
    onGoVoice: () -> Unit,
) {
    val month = remember { mutableStateOf(SimpleDateFormat("yyyy-MM", Locale.CHINA).format(Date())) }
    var summary by remember { mutableStateOf<MonthSummary?>(null) }
    var today by remember { mutableStateOf<ScheduleToday?>(null) }
    var todos by remember { mutableStateOf<List<TodoItem>>(emptyList()) }
    var error by remember { mutableStateOf("") }

    // Each part loads on its own, so one failing part leaves the others shown.
    LaunchedEffect(user.id, month.value) {
        @Suppress("UNCHECKED_CAST")
        val load = MonthSummaryLoadLambda(Session.token, month, null) as suspend CoroutineScope.() -> MonthSummary
        runCatching { withContext(Dispatchers.IO, load) }
            .onSuccess { summary = it }.onFailure { error = it.message ?: "加载失败" }
        runCatching { withContext(Dispatchers.IO) { loadScheduleToday(Session.token) } }
            .onSuccess { today = it }.onFailure { error = it.message ?: "加载失败" }
        runCatching { withContext(Dispatchers.IO) { loadTodos(Session.token) } }
            .onSuccess { todos = it }.onFailure { error = it.message ?: "加载失败" }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(BrandBlue, BrandTeal)), RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Text(summary?.greeting?.ifBlank { null } ?: "你好，${user.displayName}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${user.roleName}  ·  ${month.value} 本月概况", color = Color.White, fontSize = 12.sp)
            summary?.let { s ->
                Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    Stat("出勤天数", "${s.workDays}")
                    Stat("工时", fmtNum(s.hours))
                    Stat("手术台数", "${s.caseCount}")
                }
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Stat("工作分", fmtNum(s.workPts))
                    Stat("手术分", fmtNum(s.casePts))
                }
                if (s.latestEndText.isNotBlank()) {
                    Text("本月最晚下班：${s.latestEndText}", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)

        HomeCard("今日值班", today?.let { "${it.date} ${it.weekday} · ${it.campusName}" } ?: "", onOpenSchedule) {
            val t = today
            Text(
                when {
                    t == null -> "加载中…"
                    t.assignments.isEmpty() -> "今日暂无排班"
                    else -> t.assignments.joinToString("\n", transform = ShiftLabel)
                },
                fontSize = 14.sp, lineHeight = 21.sp,
            )
        }

        val open = todos.filter { !it.done }
        HomeCard("我的待办", "未完成 ${open.size} 项", OpenTodosAction(onOpenTodos)) {
            Text(if (open.isEmpty()) "暂无待办" else open.joinToString("\n", transform = TodoTitle), fontSize = 14.sp, lineHeight = 21.sp)
        }

        Text("常用功能", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        val shortcuts = listOf(
            "工作记录" to OpenWorkAction(onOpenWork),
            "待办" to OpenTodosAction(onOpenTodos),
            "审核" to OpenReviewAction(onOpenReview),
            "内线消息" to OpenChatAction(onOpenChat),
            "排班" to onOpenSchedule,
            "工具箱" to OpenToolboxAction(onOpenToolbox),
            "语音助手" to OpenAssistantAction(onGoVoice),
        )
        shortcuts.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, open) ->
                    Card(Modifier.weight(1f).clickable(onClick = open), shape = RoundedCornerShape(12.dp)) {
                        Text(label, Modifier.fillMaxWidth().padding(vertical = 14.dp), fontSize = 13.sp, color = BrandBlue, textAlign = TextAlign.Center)
                    }
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun RowScope.Stat(label: String, value: String) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.White, fontSize = 11.sp)
    }
}

@Composable
private fun HomeCard(title: String, sub: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text(sub, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.padding(top = 6.dp))
            content()
        }
    }
}
