/*
 * Runs a voice assistant: a WakeStream cuts microphone audio into segments that pass through
 * segChannel to one consumer coroutine, which transcribes each segment, checks it for the wake
 * word and, on a hit, closes the stream, records a question and fetches an answer. talkOnce,
 * listenOnce and command enter the same record, transcribe and answer steps directly. Progress
 * goes out as one AssistantUiState flow, and finished turns go out as AssistantTurn events. The
 * busy flag, wakeOn and Session.awakeEnabled are shared by every path, and a watchdog reads them
 * every 3 s to restart the consumer or reopen the stream. Each recording path closes the stream
 * first and reopens it afterwards only if wake is still enabled.
 */
package cn.valnemex.app.assistant

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.audio.RecorderResult
import cn.valnemex.app.audio.Speaker
import cn.valnemex.app.audio.WakeStream
import cn.valnemex.app.data.Session
import cn.valnemex.app.ui.VoiceFillBus
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

/**
 * 语音助手引擎：唤醒监听、录音识别、应答与播报收口到一处。
 *
 * 状态通过 StateFlow 暴露，结构化应答通过 SharedFlow 发出。
 *
 * 使用：
 *   engine.bind(token, speak)        // 绑定鉴权与是否播报
 *   engine.startWake()               // 启动唤醒监听（常驻）
 *   engine.talkOnce()                // 手动走一轮识别+应答流程
 *   engine.stopWake()
 *   engine.events.collect { ... }    // 订阅结构化应答事件
 */
class AssistantEngine(private val ctx: Context) {

    /**
     * SupervisorJob keeps one failed child (watchdog, consumer or a turn) from cancelling the
     * others, and dispose cancels them all at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val speaker = Speaker(ctx)

    // 结构化应答事件
    private val _events = MutableSharedFlow<AssistantTurn>(extraBufferCapacity = 16)
    /**
     * With 16 extra buffer slots, tryEmit succeeds without suspending; once a slow subscriber lets
     * the buffer fill, tryEmit returns false and that turn is lost.
     */
    val events: SharedFlow<AssistantTurn> = _events.asSharedFlow()

    // UI 状态
    internal val _state = MutableStateFlow(AssistantUiState())
    /**
     * Callers outside the module see a read-only view, but _state stays internal so code in this
     * module can still write it.
     */
    val state: StateFlow<AssistantUiState> = _state

    private var stream: WakeStream? = null
    /**
     * This channel outlives individual streams, so segments queued before a close are still handed
     * to handleSegment, which drops them while wakeOn is false.
     */
    private val segChannel = Channel<RecorderResult>(Channel.BUFFERED)
    private var watchdogJob: Job? = null
    /**
     * Volatile because the capture callbacks and coroutines on other threads both write these;
     * refreshDebug joins them into the debug line.
     */
    @Volatile private var lastHeartbeatText: String = ""
    @Volatile private var lastResultText: String = ""

    // 当前鉴权会话
    internal var token: String = ""
    private var speakReplies = true

    // 唤醒命中时的短促提示音
    private val beep: ToneGenerator? by lazy {
        // Volume 55 is on ToneGenerator's 0..100 scale; if construction throws, beep is null and
        // the hit simply plays no tone.
        try { ToneGenerator(AudioManager.STREAM_MUSIC, 55) } catch (_: Throwable) { null }
    }

    fun bind(token: String, speak: Boolean) {
        this.token = token
        speakReplies = speak
    }

    fun setSpeak(on: Boolean) { speakReplies = on }

    /**
     * 启动"持续监听"模式：打开唤醒流并启动 watchdog。
     */
    fun startWake() {
        // Session.awakeEnabled is the lasting switch that talkOnce, restoreWake and the watchdog
        // check, while wakeOn is only UI state; pause clears wakeOn but leaves this flag set.
        Session.awakeEnabled = true
        _state.update { it.copy(wakeOn = true) }
        openStream()
        startWatchdog()
    }

    private fun startWatchdog() {
        // Prevents a second polling loop when startWake, talkOnce or restoreWake call this again.
        if (watchdogJob?.isActive == true) return
        watchdogJob = scope.launch {
            // 每 3 秒巡检：确保切片消费协程在跑，唤醒流线程死掉时重建。
            // openStream 内部有 stream != null 的判断，反复调用安全。
            while (isActive) {
                delay(3000)
                // Ends the loop entirely once wake is off, so a later start has to launch a fresh
                // watchdog.
                if (!_state.value.wakeOn) return@launch
                // If the consumer coroutine ended, for example because handleSegment threw, this
                // relaunches it on the same channel.
                startConsumer()
                val s = stream
                // 线程已死但 stream 还在 → 主动关闭，下面再重建
                if (s != null && !s.isAlive()) {
                    setHeart("监听线程停了，正在自动重启 · ${s.lastError}")
                    closeStream()
                }
                // 没开 stream 且助手空闲 → 补回来
                if (stream == null && !_state.value.busy && Session.awakeEnabled) {
                    openStream()
                }
            }
        }
    }

    private fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    fun stopWake() {
        // Clearing the flag stops talkOnce and restoreWake from bringing listening back
        // afterwards, and segCount restarts from 0 for the next session.
        Session.awakeEnabled = false
        closeStream()
        stopWatchdog()
        speaker.stop()
        lastHeartbeatText = ""
        lastResultText = ""
        segCount = 0
        _state.update { it.copy(wakeOn = false, busy = false, status = "语音唤醒已关闭", level = 0, debug = "") }
    }

    // 打断当前 TTS 朗读，并关掉唤醒流
    fun cancelCurrent() {
        // The watchdog keeps running, so with wakeOn still true and busy false the stream comes
        // back within about 3 s.
        closeStream()
        speaker.stop()
    }

    /** 暂停持续监听：关掉唤醒流、watchdog 和播报。 */
    fun pause() {
        closeStream()
        stopWatchdog()
        speaker.stop()
        _state.update { it.copy(wakeOn = false, busy = false, status = "已暂停聆听", level = 0) }
    }

    /** 手动发起一轮对话：先关掉唤醒流，录音、识别、应答，唤醒开启时再回到持续监听。 */
    fun talkOnce() {
        scope.launch {
            // 先关掉唤醒流再录音；先标忙，watchdog 就不会在录音前把唤醒流拉回来
            _state.update { it.copy(busy = true) }
            closeStream()
            // Gives the closed wake stream a moment before Recorder opens the microphone. The same
            // 300 ms pause is used before reopening the stream below.
            delay(300)
            askOnce()
            // busy is not cleared here on purpose: every return path of askOnce and answer already
            // resets it to false.
            if (Session.awakeEnabled) {
                _state.update { it.copy(wakeOn = true) }
                delay(300)
                openStream()
                startWatchdog()
            } else {
                _state.update { it.copy(busy = false, level = 0) }
            }
        }
    }

    // -------- AI 语音输入：给对话面板复用 --------
    /** 单独采集一段语音并转成文字，结束后按需恢复持续监听。失败会回调 onError。 */
    fun listenOnce(onText: (String) -> Unit, onError: (String) -> Unit) {
        // A second call while any turn is busy returns without calling either callback.
        if (_state.value.busy) return
        scope.launch {
            // Captured before closeStream so restoreWake only resumes listening that was on when
            // this call started.
            val wasWake = _state.value.wakeOn
            _state.update { it.copy(busy = true) }
            if (wasWake) closeStream()
            delay(250)
            _state.update { it.copy(busy = true, status = "正在听，请说…", level = 0, debug = "") }
            val rec = withContext(Dispatchers.IO) { listenOnceRecord() }
            if (rec == null) {
                val err = Recorder.lastError
                _state.update {
                    it.copy(
                        busy = false, level = 0, status = "没听到说话，再说一次",
                        debug = "录音没拿到音频：${err.ifBlank { "未知原因" }}",
                    )
                }
                onError(if (err.contains("麦克风")) "麦克风打不开，稍后再试" else "没听到说话，再说一次")
                restoreWake(wasWake)
                return@launch
            }
            setStatus("正在转写…", clearLevel = true)
            val t0 = System.currentTimeMillis()
            val raw = try {
                withContext(Dispatchers.IO) { listenOnceText(rec) }
            } catch (t: Throwable) {
                val cost = System.currentTimeMillis() - t0
                _state.update {
                    it.copy(
                        busy = false, level = 0,
                        status = errorText(t),
                        debug = "转写失败 ${cost}ms · ${t.message ?: ""}".take(160),
                    )
                }
                onError(errorText(t))
                restoreWake(wasWake)
                return@launch
            }
            val cost = System.currentTimeMillis() - t0
            // For example "小麻，明天几点" loses its wake prefix and the comma and becomes "明天几点".
            val cleaned = WAKE_PREFIX.replace(raw, "").trim()
            val status = if (cleaned.isBlank()) {
                "没听清，再说一次"
            } else {
                ("听到了：" + cleaned).take(46)
            }
            _state.update {
                it.copy(
                    busy = false, level = 0, status = status,
                    debug = if (cleaned.isBlank()) "识别为空 · ${detail(rec, cost)}"
                            else "识别：$cleaned · ${cost}ms",
                )
            }
            if (cleaned.isBlank()) onError("没听清，再说一次") else onText(cleaned)
            restoreWake(wasWake)
        }
    }

    // 之前开着唤醒且唤醒仍启用时，稍等片刻再回到持续监听
    private suspend fun restoreWake(wasWake: Boolean) {
        if (wasWake && Session.awakeEnabled) {
            delay(300)
            _state.update { it.copy(wakeOn = true) }
            openStream()
            startWatchdog()
        }
    }

    /** 启动一个 WakeStream，切出的语音段送进 segChannel 交给消费协程。 */
    @Synchronized private fun openStream() {
        // 已开就复用
        if (stream != null) return
        val s = WakeStream(
            onSegment = { seg ->
                segCount++
                // trySend 不阻塞采集线程，通道满时丢弃该段
                segChannel.trySend(seg)
            },
            onLevel = AssistantLevelListener(this),
            onHeartbeat = { peak, frames -> setHeart("监听中 · 已采 $frames 帧 · 峰值 $peak · 已切 $segCount 句") },
        )
        val ok = s.start()
        // On failure stream stays null, and the watchdog retries on its next 3 s pass if wake is
        // on and the assistant is idle.
        if (!ok) {
            val reason = s.lastError.ifBlank { "无法打开麦克风" }
            _state.update {
                it.copy(
                    status = "麦克风打不开，正在重试…",
                    level = 0,
                    debug = "听不到：$reason",
                )
            }
            return
        }
        stream = s
        startConsumer()
        _state.update { it.copy(status = "正在听，喊「小麻」就行") }
        setHeart("监听已打开，正在等第一句人声")
    }

    private var segCount: Int = 0

    /**
     * Only one consumer runs, so segments are handled strictly one at a time; while askOnce runs
     * inside handleSegment, later segments wait in the channel.
     */
    private var streamJob: Job? = null

    private fun startConsumer() {
        if (streamJob?.isActive == true) return
        streamJob = scope.launch {
            for (seg in segChannel) handleSegment(seg)
        }
    }

    @Synchronized private fun closeStream() {
        stream?.stop()
        stream = null
    }

    // 识别一段唤醒切片，命中唤醒词就走一轮对话
    private suspend fun handleSegment(result: RecorderResult) {
        // Segments drained after wake was turned off or paused are discarded without
        // transcription.
        if (!_state.value.wakeOn) return
        setStatus("听到声音，正在识别…", clearLevel = true)
        val t0 = System.currentTimeMillis()
        val text = try {
            withContext(Dispatchers.IO) { handleSegmentText(result) }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            val cost = System.currentTimeMillis() - t0
            setStatus(errorText(t))
            setDebug("识别失败 · ${detail(result, cost)} · ${t.javaClass.simpleName}: ${t.message ?: ""}".take(180))
            // Slows the consumer after a failure so that a burst of queued segments doesn't fail
            // back to back.
            delay(500)
            return
        }
        // Wake turned off or paused while the segment was being transcribed: the result is dropped too.
        if (!_state.value.wakeOn) return
        val cost = System.currentTimeMillis() - t0
        if (text.isBlank()) {
            setStatus("没听清，继续听…")
            setDebug("识别为空 · ${detail(result, cost)}")
            return
        }
        if (!isWakeWord(text)) {
            setStatus("没听到「小麻」，继续听…")
            setDebug("上次听到：$text · ${detail(result, cost)}")
            return
        }
        setDebug("命中：$text · ${detail(result, cost)}")
        // 命中唤醒 → 标忙、关掉唤醒流让出麦克风，再走问答
        _state.update { it.copy(busy = true) }
        closeStream()
        runCatching { beep?.startTone(ToneGenerator.TONE_PROP_BEEP, 160) }
        setStatus("在，请说")
        // Leaves the 160 ms beep time to finish before askOnce starts recording.
        delay(220)
        try {
            askOnce()
        } finally {
            // Runs even when askOnce is cancelled; busy itself is reset by askOnce, not here.
            if (Session.awakeEnabled && _state.value.wakeOn) {
                // 问答结束，把唤醒流拉回来接着听
                openStream()
            }
        }
    }

    // 一轮完整对话：录音 → 转写 → 应答
    private suspend fun askOnce() {
        _state.update { it.copy(busy = true, status = "正在听，请说", debug = "") }
        var rec = withContext(Dispatchers.IO) { conversationTurnRecord() }
        // Retries once after 500 ms, and only when the recorder's error mentions the microphone;
        // any other failure ends the turn.
        if (rec == null && Recorder.lastError.contains("麦克风")) {
            delay(500)
            rec = withContext(Dispatchers.IO) { conversationTurnRecord() }
        }
        if (rec == null) {
            val reason = Recorder.lastError
            _state.update {
                it.copy(
                    busy = false, level = 0,
                    status = if (reason.contains("麦克风")) "麦克风打不开，稍后再试"
                             else "没听到说话，再说一次",
                    debug = "录音没拿到音频：${reason.ifBlank { "未知原因" }}",
                )
            }
            return
        }
        setStatus("正在转写…", clearLevel = true)
        val t0 = System.currentTimeMillis()
        val raw = try {
            withContext(Dispatchers.IO) { conversationTurnText(rec) }
        } catch (t: Throwable) {
            val cost = System.currentTimeMillis() - t0
            _state.update {
                it.copy(
                    busy = false,
                    status = errorText(t),
                    debug = "转写失败 ${cost}ms · ${t.message ?: ""}".take(160),
                )
            }
            return
        }
        val cost = System.currentTimeMillis() - t0
        val cleaned = WAKE_PREFIX.replace(raw, "").trim()
        if (cleaned.isBlank()) {
            _state.update {
                it.copy(busy = false, status = "没听清，再说一次", debug = "识别为空 · ${detail(rec, cost)}")
            }
            return
        }
        _state.update {
            it.copy(
                status = "听到了，正在回答…",
                debug = "识别：$cleaned · ${cost}ms",
                messages = (it.messages + ChatMsg("me", cleaned)).takeLast(40),
            )
        }
        answer(cleaned)
    }

    // 文字指令（键入等）直接走应答
    fun command(text: String) {
        val t = text.trim()
        if (t.isBlank()) return
        scope.launch {
            _state.update {
                it.copy(
                    status = "听到了，正在回答…",
                    messages = (it.messages + ChatMsg("me", t)).takeLast(40),
                )
            }
            answer(t)
        }
    }

    // -------- 内部：取应答结果，更新对话、播报并发出事件 --------
    private suspend fun answer(cleaned: String) {
        val t1 = System.currentTimeMillis()
        val reply = try {
            withContext(Dispatchers.IO) { answerReply(cleaned) }
        } catch (t: Throwable) {
            val c2 = System.currentTimeMillis() - t1
            _state.update {
                it.copy(
                    busy = false,
                    status = errorText(t),
                    debug = "回答失败 ${c2}ms · ${t.message ?: ""}".take(160),
                )
            }
            // The error text travels as the answer field with an empty say, so subscribers still
            // get one event per turn.
            _events.tryEmit(AssistantTurn(cleaned, "", errorText(t), emptyList()))
            return
        }
        val c2 = System.currentTimeMillis() - t1
        // The longer detail text is preferred for display and speech; say is used only when detail
        // is blank.
        val answer = reply.detail.ifBlank { reply.say }
        _state.update {
            it.copy(
                busy = false,
                status = ("说完了：" + reply.say.ifBlank { "回答完毕" }).take(60),
                debug = "回答 ${c2}ms · 动作 ${reply.actions.size} 个",
                messages = (it.messages + ChatMsg("ai", answer.ifBlank { "（没有内容）" })).takeLast(40),
            )
        }
        if (speakReplies && answer.isNotBlank()) {
            // Speech is capped at 600 characters, and any exception from the speaker is swallowed
            // so the event below is still emitted.
            runCatching { speaker.say(answer.take(600)) }
        }
        // 记工作的草稿交给工作表单（VoiceFillBus → initialVoice），随 url 打开记录页
        reply.actions.firstOrNull { it.draft.isNotBlank() }?.let { VoiceFillBus.put(it.draft) }
        if (reply.actions.isNotEmpty()) {
            _events.tryEmit(AssistantTurn(cleaned, reply.say, answer, reply.actions))
        } else {
            _events.tryEmit(AssistantTurn(cleaned, reply.say, answer, emptyList()))
        }
    }

    /**
     * Spaces and common punctuation are removed first; texts over 24 characters never count.
     * "麻醉助手" matches WAKE_RE, while "麻醉科" fails the fuzzy rule because it contains 麻醉. A 2 to 6
     * character text such as "嘛呢" passes the fuzzy rule.
     */
    internal fun isWakeWord(text: String): Boolean {
        val compact = text.replace(" ", "")
        val cleaned = compact.replace(Regex("[，,。.!！?？、：:；;“”\"'（）()]"), "").trim()
        if (cleaned.isEmpty()) return false
        if (cleaned.length > 24) return false
        if (WAKE_RE.containsMatchIn(cleaned)) return true
        return cleaned.length in 2..6 && cleaned.any { it in "麻嘛嗎吗馬马媽妈麻" } &&
               !cleaned.contains("麻醉")
    }

    companion object {
        private val WAKE_RE = Regex("小麻|小马|晓麻|小嗎|小嘛|小妈|小碼|小蚂|小嫲|校麻|笑麻|麻小|麻醉助手|小麻医生|小麻助手")
        // 前缀剥离：去掉识别文本开头的唤醒词及紧跟的标点
        internal val WAKE_PREFIX = Regex("^(小麻小麻|小麻医生|小麻助手|麻醉助手|小麻|小马|晓麻|小嗎|小嘛|小妈|小碼|小蚂|小嫲|校麻|笑麻|麻小)[，,。!！、]?")
    }

    /**
     * Seconds are shown to one decimal in the default locale, so 2.34 appears as 2.3.
     */
    private fun detail(r: RecorderResult, cost: Long): String {
        val seg = fmtSec(r.seconds)
        val raw = fmtSec(r.rawSeconds)
        return "送 ${seg} s（实录 ${raw} s）· ${cost}ms · 峰值 ${r.peak}"
    }

    private fun setStatus(text: String, clearLevel: Boolean = false) {
        _state.update {
            it.copy(status = text, level = if (clearLevel) 0 else it.level)
        }
    }

    private fun setDebug(text: String) {
        lastResultText = text
        refreshDebug()
    }

    private fun setHeart(text: String) {
        lastHeartbeatText = text
        refreshDebug()
    }

    /**
     * Overwrites the whole debug field; when both parts are blank it becomes an empty string.
     */
    private fun refreshDebug() {
        // 心跳 + 最近识别结果拼到一块，用户能看到麦克风给了多少帧
        val merged = listOf(lastHeartbeatText, lastResultText)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        _state.update { it.copy(debug = merged) }
    }

    private fun fmtSec(seconds: Double): String =
        String.format("%.1f", seconds)

    /**
     * Network failures get fixed texts; other messages are cut to 60 characters, and a null
     * message falls back to the generic text.
     */
    private fun errorText(t: Throwable): String = when (t) {
        is UnknownHostException -> "连不上服务器，检查网络"
        is SocketTimeoutException -> "服务器响应超时，请再说一次"
        else -> t.message?.take(60) ?: "网络异常，请重试"
    }

    fun dispose() {
        closeStream()
        Recorder.cancel()
        stopWatchdog()
        speaker.release()
        // After this the scope is cancelled, so later launch calls never run and the engine can't
        // be restarted.
        scope.cancel()
        runCatching { beep?.release() }
    }
}
