/*
 * Decides between the login page and the signed-in shell, then runs the shell's navigation, toasts
 * and action confirmations. AppRoot reads the saved session once and switches to MainShell after
 * login, or back to LoginScreen when the shell reports logout. MainShell keeps every navigation
 * choice in local Compose state: a bottom-bar tab index plus one flag per full-screen sub-page.
 * Engine events are routed into that state. An event that carries an action raises a confirm
 * dialog, which calls Api and reports the outcome inline and as a short toast. BottomBar only
 * reports the tapped index; MainShell owns the selection.
 */
package cn.valnemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.assistant.EngineHolder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.AssistantAction
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.UserInfo
import cn.valnemex.app.ui.AssistantScreen
import cn.valnemex.app.ui.BrandBlue
import cn.valnemex.app.ui.BrandTeal
import cn.valnemex.app.ui.ChatScreen
import cn.valnemex.app.ui.HomeScreen
import cn.valnemex.app.ui.LoginScreen
import cn.valnemex.app.ui.MeScreen
import cn.valnemex.app.ui.NotesScreen
import cn.valnemex.app.ui.ReviewScreen
import cn.valnemex.app.ui.ScheduleScreen
import cn.valnemex.app.ui.TodosScreen
import cn.valnemex.app.ui.ToolboxScreen
import cn.valnemex.app.ui.WorkScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppRoot(activity: MainActivity) {
    // Seeded from Session only on first composition; later changes to Session made elsewhere are
    // not seen unless this state is also set.
    var user by remember { mutableStateOf(Session.user) }
    var loggedIn by remember { mutableStateOf(Session.loggedIn) }
    // Both conditions are needed because a stored login flag could exist without a user. The `!!`
    // is required since a delegated var cannot be smart-cast, even after the null check.
    if (loggedIn && user != null) {
        MainShell(activity, user!!) {
            // Persistent session is cleared first, then local state flips, which removes MainShell
            // from composition and drops all of its remembered state.
            Session.clearLogin()
            user = null
            loggedIn = false
        }
    } else {
        // Session is written before local state so anything the shell reads from Session on first
        // composition already sees the new token and user.
        LoginScreen { token, userInfo ->
            Session.token = token
            Session.user = userInfo
            Session.lastUsername = userInfo.username
            user = userInfo
            loggedIn = true
        }
    }
}

@Composable
private fun MainShell(activity: MainActivity, user: UserInfo, onLogout: () -> Unit) {
    // Index into the bottom bar: 0 home, 1 assistant, 2 notes, and any other value shows the
    // profile page.
    var tab by remember { mutableStateOf(0) }
    var showSchedule by remember { mutableStateOf(false) }
    var showToolbox by remember { mutableStateOf(false) }
    var toolboxTab by remember { mutableStateOf(0) }
    var showChat by remember { mutableStateOf(false) }
    var showReview by remember { mutableStateOf(false) }
    var showWork by remember { mutableStateOf(false) }
    var showTodos by remember { mutableStateOf(false) }
    // An empty string means no toast is shown.
    var toast by remember { mutableStateOf("") }
    // A non-null value keeps the confirm dialog open. confirmBusy blocks closing it while a
    // request is in flight.
    var confirmAction by remember { mutableStateOf<AssistantAction?>(null) }
    var confirmBusy by remember { mutableStateOf(false) }
    var confirmResult by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Obtained once per MainShell composition. After logout releases it, a later login builds a
    // fresh shell and gets the engine again.
    val engine = remember { EngineHolder.get(activity) }

    // Maps a web frontend path to the matching native page.
    fun route(url: String) {
        val u = url.lowercase()
        // The first matching branch wins, so order matters. For example "/toolbox?tab=ai" hits the
        // first branch and sets tab 2 before the plain "toolbox" check. A path with "work" opens
        // the work page even if it also contains "chat". Matching is by substring on the
        // lowercased path.
        when {
            u.contains("toolbox?tab=ai") -> tab = 2
            u.contains("index.html") || u.contains("work") -> showWork = true
            u.contains("board") || u.contains("schedule") -> showSchedule = true
            u.contains("chat") -> showChat = true
            u.contains("review") -> showReview = true
            u.contains("todos") -> showTodos = true
            u.contains("toolbox") -> { toolboxTab = 0; showToolbox = true }
            u.contains("news") || u.contains("notes") || u.contains("reader") -> tab = 2
            u.contains("admin") || u.contains("permissions") || u.contains("tools") ->
                toast = "后台管理请用网页端 www.webportal.example"
            // A blank path or "/" reaches home only if no earlier substring matched.
            u.isBlank() || u == "/" || u.contains("portal") -> tab = 0
            else -> toast = "这条入口暂时只在网页端有：$url"
        }
    }

    // Keyed on the user id, so binding re-runs if a different user is shown, using the token and
    // speech setting stored at that moment.
    LaunchedEffect(user.id) {
        engine.bind(Session.token, Session.speakReplies)
        if (Session.bgWake) activity.startWakeService()
    }

    // Collects for as long as the shell is composed. An event may carry both a frontend path and
    // an action: it navigates first, then opens the confirm dialog, clear of an earlier action's
    // result.
    LaunchedEffect(Unit) {
        // route runs before the action is stored, so any page switch happens under the dialog
        // rather than after it.
        engine.events.collect { ev ->
            ev.frontend?.let { route(it) }
            ev.action?.let { confirmAction = it; confirmResult = "" }
        }
    }
    // Keyed on the text, so a new message restarts the 4-second timer. Setting the same text again
    // changes no state and does not extend it.
    LaunchedEffect(toast) { if (toast.isNotBlank()) { delay(4000); toast = "" } }

    val density = LocalDensity.current
    // Non-zero while the soft keyboard is open; used below to hide the bottom bar so it does not
    // sit above the keyboard.
    val imeBottom = WindowInsets.ime.getBottom(density)
    // Any open sub-page takes the whole area and hides the bottom bar.
    val inSub = showSchedule || showToolbox || showChat || showReview || showWork || showTodos

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            // If several flags are true, the first in this order is shown. Closing it reveals the
            // next; for example, with both schedule and chat set, schedule shows first.
            when {
                showSchedule -> ScheduleScreen(user) { showSchedule = false }
                showToolbox -> ToolboxScreen(onBack = { showToolbox = false }, initialTab = toolboxTab)
                showChat -> ChatScreen(onBack = { showChat = false })
                showReview -> ReviewScreen(onBack = { showReview = false })
                showWork -> WorkScreen(user) { showWork = false }
                showTodos -> TodosScreen(user) { showTodos = false }
                else -> when (tab) {
                    0 -> HomeScreen(
                        user = user,
                        onOpenWork = { showWork = true },
                        onOpenTodos = { showTodos = true },
                        onOpenReview = { showReview = true },
                        onOpenChat = { showChat = true },
                        onOpenSchedule = { showSchedule = true },
                        onOpenToolbox = { t -> toolboxTab = t; showToolbox = true },
                        onGoVoice = { tab = 1 },
                    )
                    // The third argument is true whenever this branch runs, since it is only
                    // reached when tab is 1.
                    1 -> AssistantScreen(activity, engine, tab == 1) { showChat = true }
                    2 -> NotesScreen(user)
                    else -> MeScreen(
                        user = user,
                        engine = engine,
                        onOpenFunction = { key ->
                            when (key) {
                                "toolbox"  -> { toolboxTab = 0; showToolbox = true }
                                "review"   -> showReview = true
                                "schedule" -> showSchedule = true
                                "chat"     -> showChat = true
                                "work"     -> showWork = true
                                "todos"    -> showTodos = true
                                "translate" -> { toolboxTab = 5; showToolbox = true }
                            }
                        },
                        onLogout = {
                            activity.stopWakeService()
                            engine.stopWake()
                            engine.dispose()
                            EngineHolder.release()
                            onLogout()
                        },
                    )
                }
            }
            // Drawn after the page inside the same Box, so the toast floats over its bottom edge.
            if (toast.isNotBlank()) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 24.dp, end = 24.dp, bottom = 18.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                ) {
                    Text(
                        toast,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // Tapping an item sets tab directly; sub-page flags are untouched because the bar only
        // appears when none is open.
        if (imeBottom == 0 && !inSub) BottomBar(tab) { tab = it }
    }

    // The dialog stays up after a failed confirm so the result text is visible and the user can
    // retry or cancel.
    confirmAction?.let { act ->
        AlertDialog(
            onDismissRequest = { if (!confirmBusy) confirmAction = null },
            title = { Text("该操作需要你确认") },
            text = {
                Column {
                    // An action without preview text falls back to a generic prompt.
                    Text(
                        act.preview.ifBlank { "助手准备执行这项操作，确认吗？" },
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                    if (confirmResult.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(confirmResult, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !confirmBusy,
                    onClick = {
                        confirmBusy = true; confirmResult = ""
                        scope.launch {
                            // Any thrown exception becomes a failed Result, so the busy flag below
                            // is always reset.
                            val res = try { Api.assistantConfirm(act) }
                                catch (e: Exception) { Api.Result(false, e.message ?: "确认失败") }
                            confirmBusy = false
                            // Shown inside the dialog, but only remains visible on failure,
                            // because success closes the dialog on the next line.
                            confirmResult = if (res.ok) "✅ 已执行：${res.text}" else "❌ 未执行：${res.text}"
                            // Failure text is reused for the toast, with a fallback when the
                            // server text is blank.
                            toast = if (res.ok) "已确认执行" else (res.text.ifBlank { "确认失败" })
                            if (res.ok) confirmAction = null
                        }
                    },
                ) { Text(if (confirmBusy) "执行中…" else "确认执行") }
            },
            dismissButton = {
                TextButton(
                    enabled = !confirmBusy,
                    onClick = { scope.launch { runCatching { Api.assistantCancel(act) } }; confirmAction = null },
                ) { Text("取消") }
            },
        )
    }
}

@Composable
private fun BottomBar(current: Int, onSelect: (Int) -> Unit) {
    // Order must match the tab numbers MainShell uses: index 0 home through index 3 profile.
    val items = listOf("工作台" to "▦", "小麻AI" to "◉", "笔记" to "▤", "我的" to "☺")
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp, shadowElevation = 12.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each item gets an equal share of the width via weight, and tapping one reports its
            // index.
            items.forEachIndexed { idx, (label, icon) ->
                val selected = idx == current
                val fg = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                // Unselected items use a transparent gradient so both states go through the same
                // background call. Padding comes after the background, so the highlight covers the
                // padded area.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelect(idx) }
                        .background(
                            if (selected) Brush.linearGradient(listOf(BrandBlue, BrandTeal))
                            else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)),
                            RoundedCornerShape(14.dp),
                        )
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(icon, color = fg, fontSize = 18.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(label, color = fg, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
