/*
 * Shows a six-tab clinical toolbox in Compose: reference cards read from ToolboxData, a score
 * calculator, two weight-based calculators and a voice interpreter. ToolboxScreen owns the
 * selected tab and the weight text, so the pump-rate and dose tabs share one weight entry that
 * survives tab switches. Every computed figure is gated on parseWeight returning a positive
 * number. The interpreter tab bypasses the shared scrolling column and runs its own chain per
 * button press: record, transcribe, translate, synthesize speech, then play it. Each network and
 * file step in that chain runs on Dispatchers.IO.
 */
package cn.valnemex.app.ui

import android.media.MediaPlayer
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.MainActivity
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import kotlin.math.min

/**
 * Tab order is meaningful: ToolboxScreen dispatches on the index, with 5 going to the interpreter
 * and 4 (or anything unmatched) to the dose tab, so reordering this list means updating those
 * branches.
 */
private val TOOLBOX_TABS = listOf("应急预案", "评分量表", "泵速计算", "神经阻滞", "体重药量", "口译")

/** 体重输入：空、非数字或不大于 0 时为 null（不给结果）。 */
internal fun parseWeight(text: String): Double? = text.trim().toDoubleOrNull()?.takeIf { it > 0 }

/** 泵速 mL/h = 剂量 μg/kg/min × 体重 kg × 60 ÷ 浓度 μg/mL。 */
internal fun pumpRate(dose: Double, weight: Double, conc: Double): Double = dose * weight * 60 / conc

/** 局麻药最大量 mg：perKg × 体重，不超过 cap。 */
internal fun LocalValnemex.maxMg(weight: Double): Double = min(perKg * weight, cap.toDouble())

/** STOP-BANG 风险分层。 */
internal fun stopBangRisk(count: Int): String = when {
    // Branches are checked top-down, so a count of 6 stops at the first one; 5 or more is high,
    // 3–4 is medium and 0–2 is low. For example, 4 ticked items gives the medium label.
    count >= 5 -> "高危"
    count >= 3 -> "中危"
    else -> "低危"
}

/**
 * Rounds to two decimals, then strips trailing zeros and a bare dot: 105.0 becomes "105.00", then
 * "105.", then "105", and 1.5 becomes "1.5". Because %.2f always emits a decimal point, zeros in
 * the integer part are never stripped.
 */
internal fun fmtNum(v: Double): String =
    String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

/**
 * Returns a closure that turns a weight into a range string; with lo 1.5, hi 2.5 and weight 70 it
 * yields "105–175 mg".
 */
private fun perKg(lo: Double, hi: Double, unit: String): (Double) -> String =
    { w -> "${fmtNum(lo * w)}–${fmtNum(hi * w)} $unit" }

/**
 * Each row's third argument is the weight-to-text lambda that DosesTab calls as calc; the last two
 * rows pass it as a trailing lambda. For example, the 2/4/16 row at 70 kg gives "140 / 280 / 1120
 * mg".
 */
internal val drugRows = listOf(
    DrugRow("丙泊酚（诱导）", "1.5–2.5 mg/kg", perKg(1.5, 2.5, "mg")),
    DrugRow("依托咪酯", "0.2–0.3 mg/kg", perKg(0.2, 0.3, "mg")),
    DrugRow("咪达唑仑（镇静）", "0.02–0.05 mg/kg", perKg(0.02, 0.05, "mg")),
    DrugRow("芬太尼", "2–5 μg/kg", perKg(2.0, 5.0, "μg")),
    DrugRow("舒芬太尼", "0.2–0.5 μg/kg", perKg(0.2, 0.5, "μg")),
    DrugRow("罗库溴铵", "0.6–1.2 mg/kg", perKg(0.6, 1.2, "mg")),
    DrugRow("琥珀胆碱", "1–1.5 mg/kg", perKg(1.0, 1.5, "mg")),
    DrugRow("阿托品", "0.01–0.02 mg/kg", perKg(0.01, 0.02, "mg")),
    DrugRow("舒更葡糖", "2 / 4 / 16 mg/kg") { w -> "${fmtNum(2 * w)} / ${fmtNum(4 * w)} / ${fmtNum(16 * w)} mg" },
    DrugRow("20% 脂肪乳（LAST）", "1.5 mL/kg 静推") { w -> "${fmtNum(1.5 * w)} mL" },
)

/**
 * maxMg multiplies perKg by the weight and never exceeds cap. A row with perKg 4.5 and cap 300
 * gives 225 mg at 50 kg, while at 80 kg the 360 mg product is capped to 300.
 */
internal val localAnesthetics = listOf(
    LocalValnemex("利多卡因", 4.5, 300, "4.5 mg/kg，单次 ≤ 300 mg"),
    LocalValnemex("利多卡因 + 肾上腺素", 7.0, 500, "7 mg/kg，单次 ≤ 500 mg"),
    LocalValnemex("罗哌卡因", 3.0, 200, "3 mg/kg，单次 ≤ 200 mg"),
    LocalValnemex("布比卡因", 2.5, 175, "2.5 mg/kg，单次 ≤ 175 mg"),
    LocalValnemex("左布比卡因", 2.0, 150, "2 mg/kg，单次 ≤ 150 mg"),
)

/** 工具箱：应急预案、评分、泵速、神经阻滞、体重药量、口译（第 5 页）。 */
@Composable
fun ToolboxScreen(onBack: () -> Unit, initialTab: Int) {
    // Context is needed both to load ToolboxData and, inside the interpreter, for the activity
    // cast and the cache directory.
    val ctx = LocalContext.current
    // Runs ensure once when the screen enters composition, before any tab body reads ToolboxData;
    // its return value is discarded.
    remember { ToolboxData.ensure(ctx) }
    // initialTab only seeds this state; because remember has no key, a later change to the
    // parameter does not move the selected tab.
    var tab by remember { mutableStateOf(initialTab) }
    // Kept here rather than inside a tab, because a tab's own remembered state is dropped when the
    // user switches away.
    var weight by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        SubPageBar("工具箱", onBack)
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
            TOOLBOX_TABS.forEachIndexed { i, t ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) })
            }
        }
        // The interpreter tab fills the area itself with its own scrolling column, so it is
        // composed instead of, not inside, the shared scroll below.
        if (tab == 5) {
            InterpreterTab()
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Index 4 and any unmatched index fall through to the else branch.
            when (tab) {
                0 -> EmgTab()
                1 -> ScoresTab()
                2 -> VasoTab(weight) { weight = it }
                // Nerve blocks have no dedicated composable and are rendered inline, one card per
                // ToolboxData entry.
                3 -> ToolboxData.nerveBlocks.forEach { b ->
                    ToolCard(b.name) {
                        Text("容量：${b.volume}　浓度：${b.conc}", fontSize = 13.sp)
                        Text("起效 / 持续：${b.onset}", fontSize = 13.sp)
                        Text(b.note, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                else -> DosesTab(weight) { weight = it }
            }
        }
    }
}

/**
 * Common card frame: a bold title with the caller's content stacked beneath it at 3 dp spacing, so
 * callers only emit Text rows.
 */
@Composable
private fun ToolCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * The weight field stays a raw string, and the hint below it shows whenever parseWeight rejects
 * it: blank, "0", "-5" or "abc".
 */
@Composable
private fun WeightField(weight: String, onWeight: (String) -> Unit) {
    OutlinedTextField(
        value = weight, onValueChange = onWeight, label = { Text("体重 kg") }, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    if (parseWeight(weight) == null) Text("输入体重后计算", fontSize = 13.sp, color = BrandOrange)
}

/**
 * Shows a placeholder when there are no cards, and numbers each card's steps from 1.
 */
@Composable
private fun EmgTab() {
    if (ToolboxData.emgCards.isEmpty()) Text("暂无应急预案", color = MaterialTheme.colorScheme.onSurfaceVariant)
    ToolboxData.emgCards.forEach { c ->
        ToolCard(c.title) {
            // Blank parts are filtered out before joining, so a missing group, kind or scene
            // leaves no dangling " · ".
            Text(listOf(c.group, c.kind, c.scene).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp, color = BrandTeal)
            c.steps.forEachIndexed { i, s -> Text("${i + 1}. $s", fontSize = 14.sp) }
            if (c.points.isNotBlank()) Text("要点：${c.points}", fontSize = 13.sp, color = BrandOrange)
        }
    }
}

/**
 * Score answers are remembered without a key, so they reset whenever the user leaves this tab and
 * comes back.
 */
@Composable
private fun ScoresTab() {
    // Creates one slot per item, each starting at 0, spread into a snapshot list so that changing
    // a single entry recomposes the screen.
    val ep = remember { mutableStateListOf(*Array(ToolboxData.epworthItems.size) { 0 }) }
    val sb = remember { mutableStateListOf(*Array(ToolboxData.stopBangItems.size) { false }) }
    ToolCard("Epworth 嗜睡量表") {
        ToolboxData.epworthItems.forEachIndexed { i, item ->
            Text("${i + 1}. $item", fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each item is scored 0–3; tapping the chip that is already selected keeps the
                // same value rather than clearing it.
                for (v in 0..3) FilterChip(selected = ep[i] == v, onClick = { ep[i] = v }, label = { Text("$v") })
            }
        }
        // Only totals of 11 or more get the daytime-sleepiness suffix; a total of exactly 10 does
        // not.
        val total = ep.sum()
        Text("Epworth 总分：$total / 24" + if (total > 10) "（日间嗜睡）" else "", fontWeight = FontWeight.Bold, color = BrandBlue)
    }
    ToolCard("STOP-BANG") {
        ToolboxData.stopBangItems.forEachIndexed { i, item ->
            Row(
                Modifier.fillMaxWidth().toggleable(value = sb[i], onValueChange = { sb[i] = it }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so the checkbox does not handle clicks itself; the row's
                // toggleable does, which avoids a double toggle.
                Checkbox(checked = sb[i], onCheckedChange = null)
                Spacer(Modifier.width(6.dp))
                Text(item, fontSize = 14.sp)
            }
        }
        // The number of ticked answers is the input to stopBangRisk.
        val count = sb.count { it }
        Text("STOP-BANG：$count / 8（${stopBangRisk(count)}）", fontWeight = FontWeight.Bold, color = BrandBlue)
    }
    ToolCard("RASS 镇静躁动评分") {
        ToolboxData.rassRows.forEach { Text(it, fontSize = 14.sp) }
    }
}

@Composable
private fun VasoTab(weight: String, onWeight: (String) -> Unit) {
    WeightField(weight, onWeight)
    val w = parseWeight(weight)
    // Dose fields start from each entry's default run through fmtNum. They are kept as raw strings
    // so that partial input such as "0." stays in the field while typing.
    val doses = remember { mutableStateListOf(*ToolboxData.vaso.map { fmtNum(it.dose) }.toTypedArray()) }
    ToolboxData.vaso.forEachIndexed { i, d ->
        ToolCard(d.name) {
            Text("浓度 ${fmtNum(d.conc)} μg/mL　范围 ${d.range}", fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = doses[i], onValueChange = { doses[i] = it }, label = { Text("μg/kg/min") },
                    singleLine = true, modifier = Modifier.width(140.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Spacer(Modifier.width(12.dp))
                // The rate appears only when both the weight and this dose parse; otherwise the
                // row shows the input alone.
                val dose = doses[i].trim().toDoubleOrNull()
                if (w != null && dose != null) {
                    // Uses pumpRate with one decimal. For example, dose 0.1, weight 70 and conc 20
                    // gives 0.1 × 70 × 60 ÷ 20 = 21, shown as "21.0 mL/h".
                    Text("${String.format(Locale.US, "%.1f", pumpRate(dose, w, d.conc))} mL/h", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = BrandBlue)
                }
            }
        }
    }
    Text("用药参考", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // Static reference cards that do not depend on the weight.
    ToolboxData.vasoRefs.forEach { r ->
        ToolCard(r.name) {
            Text("配制：${r.mix}", fontSize = 13.sp)
            Text("剂量：${r.range}", fontSize = 13.sp)
            Text(r.note, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun DosesTab(weight: String, onWeight: (String) -> Unit) {
    WeightField(weight, onWeight)
    val w = parseWeight(weight)
    drugRows.forEach { d ->
        ToolCard(d.name) {
            Text(d.dose, fontSize = 13.sp)
            // calc is the per-row lambda from drugRows and runs only for a positive parsed weight.
            if (w != null) Text(d.calc(w), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = BrandBlue)
        }
    }
    Text("局麻药最大剂量", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    localAnesthetics.forEach { la ->
        ToolCard(la.name) {
            Text(la.rule, fontSize = 13.sp)
            // Shows the capped maximum from maxMg, formatted with fmtNum.
            if (w != null) Text("最大 ${fmtNum(la.maxMg(w))} mg", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = BrandBlue)
        }
    }
}

// region ========== 口译 ==========

private val INTERP_LANGS = listOf(
    "zh" to "中文", "en" to "English", "ja" to "日本語", "ko" to "한국어",
    "ru" to "Русский", "fr" to "Français", "de" to "Deutsch", "es" to "Español",
)

/**
 * Falls back to the raw code for any code not in INTERP_LANGS.
 */
private fun langName(code: String) = INTERP_LANGS.firstOrNull { it.first == code }?.second ?: code

/**
 * One finished exchange, holding the direction used and the texts returned by the translation
 * call; gloss and note may be blank.
 */
private data class InterpTurn(
    val from: String, val to: String,
    val original: String, val translation: String, val gloss: String, val note: String,
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InterpreterTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var langA by remember { mutableStateOf("zh") }
    var langB by remember { mutableStateOf("en") }
    /**
     * Swapping flips only the direction; the A/B pair itself is unchanged.
     */
    var aToB by remember { mutableStateOf(true) }
    /**
     * Disables the record button while a round runs; the finally block always clears it, including
     * early returns.
     */
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val turns = remember { mutableStateListOf<InterpTurn>() }
    /**
     * Kept in a holder so that both the next playback and the dispose effect can release the
     * current player.
     */
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // 离开口译页时释放播放器
    DisposableEffect(Unit) { ConversationPlayerDispose(this, player) }

    /**
     * from and to are recomputed on every composition; each talk() call captures the values
     * current when it was pressed, so swapping during a round does not affect that round.
     */
    val from = if (aToB) langA else langB
    val to = if (aToB) langB else langA

    fun talk() {
        // Does nothing when the context is not MainActivity; microphone permission goes through
        // the activity's ensureMic callback.
        val activity = ctx as? MainActivity ?: return
        activity.ensureMic { ok ->
            if (!ok) { status = "没有麦克风权限"; return@ensureMic }
            busy = true
            status = "正在听…"
            scope.launch {
                try {
                    val rec = withContext(Dispatchers.IO) { Recorder.record(20000, 1000, 4000) }
                    // A null recording ends the round with Recorder.lastError, or a default
                    // message if that is blank; the finally block still resets busy.
                    if (rec == null) { status = Recorder.lastError.ifBlank { "没有听到人声" }; return@launch }
                    status = "识别中…"
                    val heard = withContext(Dispatchers.IO) {
                        // The WAV bytes are sent as one unbroken Base64 string (NO_WRAP), together
                        // with the source language.
                        Api.interpreterTranscribe(Session.token, Base64.encodeToString(rec.wav, Base64.NO_WRAP), from)
                    }
                    if (heard.text.isBlank()) { status = "没有识别出内容"; return@launch }
                    status = "翻译中…"
                    val tr = withContext(Dispatchers.IO) { Api.interpreterTranslate(Session.token, heard.text, from, to) }
                    // Inserted at index 0 so the newest turn is listed first, and before speech
                    // synthesis so the text stays visible even if playback fails.
                    turns.add(0, InterpTurn(from, to, heard.text, tr.translation, tr.gloss, tr.note))
                    status = "朗读中…"
                    val file = withContext(Dispatchers.IO) {
                        // The gender reported by transcription is passed on to the speech request.
                        val audio = Api.interpreterTts(Session.token, tr.translation, to, heard.gender)
                        // Every round overwrites the same cache file, so only the latest audio is
                        // kept on disk.
                        File(ctx.cacheDir, "interpreter_tts.wav").apply { writeBytes(audio) }
                    }
                    // The previous player is released before a new one is created, so at most one
                    // is held.
                    player.value?.release()
                    player.value = MediaPlayer().apply {
                        setDataSource(file.absolutePath)
                        // prepare() is synchronous and runs on the composition's scope after the
                        // IO steps return; start() begins playback at once.
                        prepare()
                        start()
                    }
                    status = ""
                } catch (e: Exception) {
                    // Any failure in the chain surfaces its message as the status line, with a
                    // default when the message is null.
                    status = e.message ?: "口译失败"
                } finally {
                    busy = false
                }
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("语言 A", fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            INTERP_LANGS.forEach { (code, name) ->
                FilterChip(selected = langA == code, onClick = { if (code != langB) langA = code }, label = { Text(name) })
            }
        }
        Text("语言 B", fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            INTERP_LANGS.forEach { (code, name) ->
                FilterChip(selected = langB == code, onClick = { if (code != langA) langB = code }, label = { Text(name) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${langName(from)} → ${langName(to)}", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { aToB = !aToB }) { Text("⇄ 交换方向") }
        }
        Button(
            enabled = !busy, onClick = { talk() }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandTeal),
        ) { Text(if (busy) "处理中…" else "录音翻译") }
        if (status.isNotBlank()) Text(status, fontSize = 13.sp, color = BrandOrange)
        Spacer(Modifier.height(4.dp))
        turns.forEach { t ->
            ToolCard("${langName(t.from)} → ${langName(t.to)}") {
                Text(t.original, fontSize = 14.sp)
                Text(t.translation, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = BrandBlue)
                if (t.gloss.isNotBlank()) Text("注释：${t.gloss}", fontSize = 13.sp)
                if (t.note.isNotBlank()) Text("备注：${t.note}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// endregion
