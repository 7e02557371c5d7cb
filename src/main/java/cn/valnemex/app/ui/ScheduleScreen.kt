/*
 * Shows one campus's duty roster for a month as a grid and lets the user pick two cells to swap.
 * Month, campus and a reload counter key one LaunchedEffect that fetches the month. Switching
 * month or campus clears both picks and msg, and a campus change is also written to
 * Session.campus, where the initial campus is read from. pick sets or toggles the first and second
 * selections, and the confirm button sends both as SwapSlot values for the campus of the loaded
 * data. The grid marks weekends, picked cells and cells whose doctor matches the user.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.MonthSchedule
import cn.valnemex.app.data.ScheduleRow
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.SwapSlot
import cn.valnemex.app.data.UserInfo
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 排班：一个院区一个月的表格；切换月份与院区，选两个格子换班。 */
@Composable
fun ScheduleScreen(user: UserInfo, onBack: () -> Unit) {
    var month by remember { mutableStateOf(YearMonth.now()) }
    var campus by remember { mutableStateOf(Session.campus) }
    var data by remember { mutableStateOf<MonthSchedule?>(null) }
    var err by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var first by remember { mutableStateOf<CellPick?>(null) }
    var second by remember { mutableStateOf<CellPick?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A failure keeps the previous data. After a month switch, the grid can still show the old
    // month under the new header while the error is displayed.
    LaunchedEffect(month, campus, reload) {
        runCatching { withContext(Dispatchers.IO) { Api.scheduleMonth(Session.token, month.toString(), campus) } }
            .onSuccess { data = it; err = "" }
            .onFailure { err = it.message ?: "加载失败" }
    }

    // The date uses the first entry of row.dates as the day and falls back to rowNo. For example,
    // month 3 with first date 7 gives "YYYY-03-07".
    fun pick(s: MonthSchedule, row: ScheduleRow, zoneKey: String) {
        val p = CellPick(
            rowNo = row.rowNo, zoneKey = zoneKey, zoneName = s.zoneName(zoneKey),
            date = "%04d-%02d-%02d".format(s.year, s.month, row.dates.firstOrNull() ?: row.rowNo),
            dateLabel = "${s.month}月${row.dayLabel} ${row.weekday}",
            doctorName = s.cellAt(row.rowNo, zoneKey)?.doctorName ?: "",
        )
        // If first is empty, it takes the cell. Tapping first again promotes second to first, and
        // tapping second again clears it. Any other cell replaces second.
        when {
            first == null -> first = p
            first == p -> { first = second; second = null }
            second == p -> second = null
            else -> second = p
        }
    }

    // The picks refer to cells of the old month, so they are cleared together with msg.
    fun switchMonth(delta: Long) { month = month.plusMonths(delta); first = null; second = null; msg = "" }

    Column(Modifier.fillMaxSize()) {
        SubPageBar("排班", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { switchMonth(-1) }) { Text("‹ 上月") }
            Text(
                "${month.year}年${month.monthValue}月", Modifier.weight(1f),
                textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, fontSize = 16.sp,
            )
            TextButton(onClick = { switchMonth(1) }) { Text("下月 ›") }
        }
        val s = data
        // The selected chip follows s.campus from the loaded data. That value lags behind the
        // campus state until the new fetch returns.
        if (s != null) {
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                s.campuses.forEach { c ->
                    FilterChip(
                        selected = c.key == s.campus,
                        onClick = {
                            if (c.key != campus) {
                                campus = c.key; Session.campus = c.key; first = null; second = null; msg = ""
                            }
                        },
                        label = { Text(c.name) },
                    )
                }
            }
        }
        if (err.isNotBlank()) Text(err, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        if (msg.isNotBlank()) Text(msg, Modifier.padding(horizontal = 16.dp), color = BrandTeal, fontSize = 13.sp)
        // The panel appears once a first cell is picked. Confirm needs a second pick, loaded data,
        // and no swap already running.
        if (first != null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                listOf("换出" to first, "换入" to second).forEach { (label, p) ->
                    Text(
                        if (p == null) "$label：请再选一个格子" else "$label：${p.dateLabel} ${p.zoneName} ${p.doctorName.ifBlank { "（空）" }}",
                        fontSize = 13.sp,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        enabled = second != null && !busy && s != null,
                        colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
                        onClick = {
                            val a = first ?: return@Button
                            val b = second ?: return@Button
                            val c = s?.campus ?: return@Button
                            busy = true
                            scope.launch {
                                // Both slots use the campus of the displayed data rather than the
                                // campus state, so they match the grid the cells were picked from.
                                // On success the server's reply becomes msg, and the picks are
                                // cleared only in that case.
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        Api.scheduleSwap(Session.token, SwapSlot(a.date, a.zoneKey, c), SwapSlot(b.date, b.zoneKey, c))
                                    }
                                }.onSuccess { msg = it; err = ""; first = null; second = null }
                                    .onFailure { err = it.message ?: "换班失败" }
                                // busy and reload are updated after either outcome, so the grid
                                // fetches again even after a failed swap.
                                busy = false
                                reload++
                            }
                        },
                    ) { Text("确认换班") }
                    TextButton(onClick = { first = null; second = null }) { Text("取消") }
                }
            }
        }
        if (s != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                GridCell("日期", bold = true)
                s.zones.forEach { z -> GridCell(s.zoneName(z.key), bold = true) }
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                // Rows are keyed by rowNo, which is also part of each pick and of each cell's test
                // tag.
                items(s.rows, key = { it.rowNo }) { row ->
                    val bg = if (row.isWeekend) BrandOrange.copy(alpha = 0.12f) else Color.Transparent
                    Row(Modifier.fillMaxWidth().background(bg)) {
                        GridCell("${row.dayLabel} ${row.weekday}", color = if (row.isWeekend) BrandOrange else Color.Unspecified)
                        s.zones.forEach { z ->
                            val cell = s.cellAt(row.rowNo, z.key)
                            // A cell is highlighted when either pick matches both its rowNo and
                            // its zone key.
                            val picked = listOf(first, second).any { it != null && it.rowNo == row.rowNo && it.zoneKey == z.key }
                            // The test tag is "rowNo|zoneKey". The name turns brand blue when it
                            // equals user.doctorName.
                            GridCell(
                                cell?.doctorName ?: "",
                                Modifier.testTag("${row.rowNo}|${z.key}")
                                    .background(if (picked) BrandTeal.copy(alpha = 0.3f) else Color.Transparent)
                                    .clickable { pick(s, row, z.key) },
                                color = if (cell != null && cell.doctorName == user.doctorName) BrandBlue else Color.Unspecified,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every cell takes an equal share of the row's width, a fixed 36dp height and a thin border. The
 * caller's modifier is applied after these, and the text is limited to one line.
 */
@Composable
private fun RowScope.GridCell(text: String, modifier: Modifier = Modifier, bold: Boolean = false, color: Color = Color.Unspecified) {
    Box(
        Modifier.weight(1f).height(36.dp).border(0.5.dp, Color.LightGray).then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 12.sp, color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
    }
}
