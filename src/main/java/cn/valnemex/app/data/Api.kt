/*
 * Wraps the server's JSON-over-HTTP API in one singleton of blocking calls. These calls turn app
 * values into request bodies and turn response JSON into the app's data classes. Each public
 * method builds a path and goes through a private verb helper (get, getArray, post, put, delete,
 * postForBytes) or an inline Request. All helpers except getArray and postForBytes pass through
 * execute, which turns an unsuccessful status into ApiException. Three OkHttp clients share one
 * base configuration, differ only in read timeout, and are chosen per call. Fields are read with
 * opt* getters, so absent values become 0, false, an empty string or an empty list.
 */
package cn.valnemex.app.data

import java.net.URLEncoder
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 与服务器对接的极简客户端（OkHttp + 原生 JSON）。
 * 鉴权头为 Authorization: Bearer <token>。
 */
object Api {
    /** 服务器地址：系统属性 api.base（每次调用时读取），否则为默认主机。 */
    val BASE: String get() = System.getProperty("api.base") ?: "https://www.ward.example"

    /**
     * Shared media type for all JSON request bodies; the explicit UTF-8 charset makes OkHttp
     * encode each body string as UTF-8.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Base client. voiceClient and longClient are derived from it with newBuilder, which in OkHttp
     * shares the connection pool and dispatcher, so only the read timeout differs between the
     * three.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(50, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        // 连接失败时自动重试
        .retryOnConnectionFailure(true)
        .build()

    // 语音识别用较短的读超时
    private val voiceClient = client.newBuilder().readTimeout(14, TimeUnit.SECONDS).build()
    // AI 等长任务用较长的读超时
    private val longClient = client.newBuilder().readTimeout(100, TimeUnit.SECONDS).build()

    /**
     * Central response handler. The http argument picks which client, and so which read timeout,
     * runs the call.
     */
    private fun execute(req: Request, http: OkHttpClient = client): JSONObject {
        // use closes the response on every path, including the throw below.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Any status outside 200..299 fails. The server's JSON "error" message wins: a 403
            // with body {"error":"x"} throws ApiException("x"), while a 502 with an HTML page
            // throws the fallback text carrying 502.
            if (!resp.isSuccessful) {
                // runCatching absorbs the JSONException from a non-JSON error body, and optString
                // gives an empty string for an absent key, so msg is never null.
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw ApiException(msg.ifBlank { "请求失败（${resp.code}）" })
            }
            // A blank body, or one that is not a JSON object (for example a top-level array),
            // becomes an empty JSONObject instead of an error, so callers read defaults. This is
            // why array endpoints use getArray.
            return if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        }
    }

    /**
     * The path is appended to BASE verbatim, so any query values must already be URL-safe when the
     * caller builds the path.
     */
    private fun get(path: String, token: String?): JSONObject {
        val b = Request.Builder().url(BASE + path).get()
        // The Authorization header is added only for a non-blank token, which lets news call
        // without one.
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return execute(b.build())
    }

    /** GET of an endpoint that answers a top-level JSON array, which execute() reads as an empty object. */
    private fun getArray(path: String, token: String?): JSONArray {
        val b = Request.Builder().url(BASE + path).get()
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        // Runs on the base client only; error handling mirrors execute.
        client.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(
                runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty().ifBlank { "请求失败（${resp.code}）" })
            // A blank success body reads as an empty array. A body that is not a JSON array makes
            // the JSONArray constructor throw JSONException to the caller rather than returning
            // empty.
            return JSONArray(text.ifBlank { "[]" })
        }
    }

    /**
     * Defaults to no token and the base client. Callers of slow endpoints pass voiceClient or
     * longClient.
     */
    private fun post(path: String, body: JSONObject, token: String? = null, http: OkHttpClient = client): JSONObject {
        val b = Request.Builder().url(BASE + path).post(body.toString().toRequestBody(jsonType))
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return execute(b.build(), http)
    }

    /**
     * put and delete always use the base client.
     */
    private fun put(path: String, body: JSONObject, token: String?): JSONObject {
        val b = Request.Builder().url(BASE + path).put(body.toString().toRequestBody(jsonType))
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return execute(b.build())
    }

    private fun delete(path: String, token: String?): JSONObject {
        val b = Request.Builder().url(BASE + path).delete()
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return execute(b.build())
    }

    /** POST JSON，返回原始响应字节（非 JSON）。 */
    private fun postForBytes(path: String, body: JSONObject, token: String?): ByteArray {
        val b = Request.Builder().url(BASE + path).post(body.toString().toRequestBody(jsonType))
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        val req = b.build()
        // Unlike execute, the body is read as text only on failure, so binary audio on success is
        // returned untouched.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val text = resp.body?.string().orEmpty()
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw ApiException(msg.ifBlank { "请求失败（${resp.code}）" })
            }
            // A missing body on success yields an empty array instead of null.
            return resp.body?.bytes() ?: ByteArray(0)
        }
    }

    // ---- 认证 ----
    /** 返回 (token, user) */
    fun login(username: String, password: String): Pair<String, UserInfo> {
        // Credentials travel in the JSON body. No Authorization header is sent, since token
        // defaults to null.
        val res = post("/api/login", JSONObject().put("username", username).put("password", password))
        val token = res.optString("token")
        // A success response without a token is treated as a failure, so callers never hold a
        // blank token.
        if (token.isBlank()) throw ApiException("登录返回异常")
        // A missing user object still produces a UserInfo, with id 0, empty strings and isAdmin
        // false.
        val u = res.optJSONObject("user") ?: JSONObject()
        return token to UserInfo(
            id = u.optInt("id"), username = u.optString("username"),
            doctorName = u.optString("doctorName"), roleName = u.optString("roleName"),
            isAdmin = u.optBoolean("isAdmin")
        )
    }

    fun whoami(token: String): UserInfo {
        // Uses the same field mapping as the user object in login, but reads from the top level of
        // the response.
        val r = get("/api/whoami", token)
        return UserInfo(
            id = r.optInt("id"), username = r.optString("username"),
            doctorName = r.optString("doctorName"), roleName = r.optString("roleName"),
            isAdmin = r.optBoolean("isAdmin")
        )
    }

    // ---- 待办 ----
    /** 返回 (列表, 已完成数) */
    fun todos(token: String): Pair<List<TodoItem>, Int> {
        val r = get("/api/todos", token)
        // A missing list yields an empty list; non-object entries are dropped by mapNotNull rather
        // than failing.
        val arr = r.optJSONArray("list") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                TodoItem(
                    id = it.optInt("id"), title = it.optString("title"),
                    note = it.optString("note"), dueAt = it.optLong("dueAt"),
                    done = it.optBoolean("done")
                )
            }
        }
        // The second value is the server's "done" count, read independently of the list and 0 when
        // absent.
        return list to r.optInt("done")
    }

    fun addTodo(token: String, title: String, dueAt: Long = 0): Int {
        val body = JSONObject().put("title", title)
        // A dueAt of 0 or less means no due time, so the field is left out instead of being sent
        // as 0.
        if (dueAt > 0) body.put("dueAt", dueAt)
        // Returns the new id, or 0 when the response lacks one.
        return post("/api/todos", body, token).optInt("id")
    }

    fun setTodoDone(token: String, id: Int, done: Boolean) {
        // The response is ignored; failures surface only as exceptions from execute.
        put("/api/todos/$id", JSONObject().put("done", done), token)
    }

    /**
     * Builds the request inline with the header always set. Any exception, whether ApiException or
     * a network IOException, maps to false instead of propagating.
     */
    fun deleteTodo(token: String, id: Int): Boolean = runCatching {
        execute(Request.Builder().url("$BASE/api/todos/$id").delete().header("Authorization", "Bearer $token").build())
        true
    }.getOrDefault(false)

    // ---- 班表 ----
    fun scheduleToday(token: String, campus: String = "longxi"): ScheduleToday {
        // Campus is placed into the query as given. The response's date, weekday and campusName
        // are kept as strings without parsing.
        val r = get("/api/schedule/today?campus=$campus", token)
        val arr = r.optJSONArray("assignments") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // Assignment fields use the server's snake_case doctor_name, while the other
                // fields use plain keys.
                ShiftItem(
                    key = it.optString("key"), name = it.optString("name"),
                    doctorName = it.optString("doctor_name"), type = it.optString("type")
                )
            }
        }
        return ScheduleToday(r.optString("date"), r.optString("weekday"), r.optString("campusName"), list)
    }

    // ---- 语音（上传 WAV，返回识别文本）----
    fun asr(token: String, wavBase64: String, seconds: Double, lang: String = "zh-CN", mode: String = ""): String {
        // The audio is sent inline as base64 text in the JSON body. partial is always false, so
        // each call asks for one final transcript.
        val body = JSONObject()
            .put("audio", wavBase64).put("format", "wav").put("seconds", seconds)
            .put("lang", lang).put("partial", false)
        // mode is sent only when non-blank, leaving the server's default otherwise.
        if (mode.isNotBlank()) body.put("mode", mode)
        // Runs on voiceClient, whose 14-second read timeout fails a slow recognition sooner than
        // the base 50 seconds. Surrounding whitespace is trimmed off the result.
        return post("/api/voice/asr", body, token, voiceClient).optString("text").trim()
    }

    // ---- 语音助理 ----
    fun assistantSay(token: String, text: String, page: String = "/native"): AssistantReply {
        // Language is fixed to "zh" here, unlike asr, which lets the caller choose.
        val r = post(
            "/api/assistant/say",
            JSONObject().put("text", text).put("lang", "zh").put("page", page),
            token
        )
        val detail = r.optString("detail")
        val say = r.optString("say")
        val actions = ArrayList<AssistantAction>()
        val arr = r.optJSONArray("actions") ?: JSONArray()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that have a blank type, are skipped, so actions may
            // hold fewer items than the array.
            val a = arr.optJSONObject(i) ?: continue
            val type = a.optString("type")
            if (type.isBlank()) continue
            // draft 可能不是字符串（对象），统一转为 String，无 draft 时为空串
            val draftRaw = if (a.opt("draft") == null || a.isNull("draft")) "" else a.opt("draft").toString()
            actions += AssistantAction(
                type = type, url = a.optString("url"), token = a.optString("token"),
                preview = a.optString("preview"), text = a.optString("text"),
                draft = draftRaw
            )
        }
        // detail falls back to say, so a reply carrying only "say" shows that text in both places.
        return AssistantReply(
            say = say,
            detail = detail.ifBlank { say },
            actions = actions,
            heard = r.optString("heard")
        )
    }

    fun assistantConfirm(token: String, actionToken: String, ok: Boolean): ConfirmResult {
        val r = post(
            "/api/assistant/confirm",
            JSONObject().put("token", actionToken).put("ok", ok),
            token
        )
        // Missing flags default to ok=true and cancelled=false, so a bare success response reads
        // as a confirmed action.
        return ConfirmResult(
            ok = r.optBoolean("ok", true),
            cancelled = r.optBoolean("cancelled", false),
            detail = r.optString("detail")
        )
    }

    /** 确认框的结果：ok 与说明文字。 */
    data class Result(val ok: Boolean, val text: String)

    /** 确认执行助手动作（用当前会话的 token，在 IO 线程上请求）。 */
    suspend fun assistantConfirm(act: AssistantAction): Result = withContext(Dispatchers.IO) {
        /**
         * Overload resolution sends this to the blocking three-argument version with ok=true.
         * withContext(Dispatchers.IO) moves that blocking request off the caller's thread, and the
         * session token is read from Session.token at call time.
         */
        assistantConfirm(Session.token, act.token, true).let { Result(it.ok, it.detail) }
    }

    /** 取消助手动作。 */
    suspend fun assistantCancel(act: AssistantAction): Result = withContext(Dispatchers.IO) {
        // Same path as the suspend assistantConfirm but with ok=false. The server's cancelled flag
        // is dropped when mapping to Result.
        assistantConfirm(Session.token, act.token, false).let { Result(it.ok, it.detail) }
    }

    // ---- 班表整月 + 换班 ----

    /** 拉整月班表 */
    fun scheduleMonth(token: String, month: String, campus: String): MonthSchedule {
        // month and campus go into the query string exactly as passed.
        val r = get("/api/schedule?month=$month&campus=$campus", token)
        val campuses = ArrayList<CampusInfo>()
        // The campus and zone lists skip non-object entries and keep the server's order.
        val cArr = r.optJSONArray("campuses") ?: JSONArray()
        for (i in 0 until cArr.length()) {
            val it = cArr.optJSONObject(i) ?: continue
            campuses += CampusInfo(it.optString("key"), it.optString("name"))
        }
        val zones = ArrayList<ScheduleZone>()
        val zArr = r.optJSONArray("zones") ?: JSONArray()
        for (i in 0 until zArr.length()) {
            val it = zArr.optJSONObject(i) ?: continue
            zones += ScheduleZone(it.optString("key"), it.optString("name"), it.optString("type"))
        }
        val rows = ArrayList<ScheduleRow>()
        val rArr = r.optJSONArray("rows") ?: JSONArray()
        for (i in 0 until rArr.length()) {
            val row = rArr.optJSONObject(i) ?: continue
            // Each row's dates array is mapped element by element with optInt. A non-numeric
            // element becomes 0, while the list length still matches the array.
            val dArr = row.optJSONArray("dates") ?: JSONArray()
            rows += ScheduleRow(
                rowNo = row.optInt("row_no"),
                dates = (0 until dArr.length()).map { dArr.optInt(it) },
                weekday = row.optString("weekday"),
                isWeekend = row.optBoolean("isWeekend"),
                dayLabel = row.optString("dayLabel")
            )
        }
        // entries is a map keyed "rowNo|zoneKey"; for example, key "12|A1" becomes a cell for row
        // 12 in zone A1.
        val cells = ArrayList<ScheduleCell>()
        val entries = r.optJSONObject("entries") ?: JSONObject()
        for (it in entries.keys()) {
            val parts = it.split("|")
            // Keys without exactly two parts are ignored, as are keys whose row part is not an
            // integer, e.g. "12|A1|b" or "x|A1".
            if (parts.size != 2) continue
            val rowNo = parts[0].toIntOrNull() ?: continue
            val e = entries.optJSONObject(it) ?: continue
            // A slot with no doctor (key missing or JSON null) produces no cell, so empty slots
            // are absent from cells rather than holding a placeholder.
            if (e.isNull("doctor_id") || !e.has("doctor_id")) continue
            cells += ScheduleCell(
                rowNo = rowNo, zoneKey = parts[1],
                doctorId = e.optInt("doctor_id"), doctorName = e.optString("doctor_name")
            )
        }
        // cells follows the iteration order of entries.keys(), not the row order.
        return MonthSchedule(
            key = r.optString("key"), year = r.optInt("year"), month = r.optInt("month"),
            campus = r.optString("campus"), campusName = r.optString("campusName"),
            campuses = campuses, zones = zones, rows = rows, cells = cells
        )
    }

    fun scheduleSwap(token: String, from: SwapSlot, to: SwapSlot): String {
        // Both slots are sent in the same shape, and each carries its own date, zoneKey and
        // campus.
        val body = JSONObject()
            .put("from", JSONObject()
                .put("date", from.date)
                .put("zoneKey", from.zoneKey)
                .put("campus", from.campus))
            .put("to", JSONObject()
                .put("date", to.date)
                .put("zoneKey", to.zoneKey)
                .put("campus", to.campus))
        // A blank or missing message falls back to a fixed success text.
        return post("/api/schedule/swap", body, token).optString("message").ifBlank { "换班成功" }
    }

    // ---- 录入：审核人 / 医生列表 ----

    fun reviewers(token: String): List<Reviewer> {
        // This endpoint answers a top-level array, hence getArray rather than get.
        val arr = getArray("/api/reviewers", token)
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // The server's userId field maps to the Reviewer's first argument.
                Reviewer(it.optInt("userId"), username = it.optString("username"), name = it.optString("name"))
            }
        }
    }

    fun doctors(token: String): List<DoctorInfo> {
        // The scope=case query is fixed, so every call asks for the same scoped list.
        val arr = getArray("/api/doctors?scope=case", token)
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                DoctorInfo(it.optInt("id"), it.optString("name"), it.optString("title"), it.optString("group"))
            }
        }
    }

    /** 手术点数表，来自 GET /api/rules 的 rules.opPoints */
    fun opPoints(token: String): List<Pair<String, Double>> {
        // Absent rules or opPoints objects yield an empty list.
        val rules = get("/api/rules", token).optJSONObject("rules") ?: JSONObject()
        val pts = rules.optJSONObject("opPoints") ?: JSONObject()
        // Keys become labels in keys() iteration order; values that are not numbers become 0.0.
        return pts.keys().asSequence().map { it to pts.optDouble(it, 0.0) }.toList()
    }

    // ---- 工作/手术记录 ----

    private fun parseWork(it: JSONObject) = WorkRecord(
        id = it.optInt("id"), date = it.optString("date"), doctorName = it.optString("doctor_name"),
        startTime = it.optString("start_time"), endTime = it.optString("end_time"), endDate = it.optString("end_date"),
        isDuty = it.optBoolean("is_duty"), isCallBack = it.optBoolean("is_call_back"),
        isWeekendOp = it.optBoolean("is_weekend_op"), extraReason = it.optString("extra_reason"),
        auditStatus = it.optString("audit_status", "pending"), auditNote = it.optString("audit_note"),
        auditBy = it.optString("audit_by")
    )

    /**
     * Flattens each cases_data element into a CaseItemData with its operation names and doctors.
     * Non-object case or doctor entries are dropped, while ops keeps one string per element.
     */
    private fun parseCase(it: JSONObject): CaseRecord {
        val casesArr = it.optJSONArray("cases_data") ?: JSONArray()
        val items = (0 until casesArr.length()).mapNotNull { j ->
            casesArr.optJSONObject(j)?.let { c ->
                val opsArr = c.optJSONArray("ops") ?: JSONArray()
                val ops = (0 until opsArr.length()).map { opsArr.optString(it) }
                val docArr = c.optJSONArray("doctors") ?: JSONArray()
                val docs = (0 until docArr.length()).mapNotNull { d ->
                    docArr.optJSONObject(d)?.let { doc ->
                        CaseDoctor(doc.optInt("id"), doc.optString("name"), doc.optString("start"), doc.optString("end"))
                    }
                }
                CaseItemData(c.optString("start"), c.optString("end"), ops, docs)
            }
        }
        // audit_status defaults to pending when absent, matching parseWork.
        return CaseRecord(
            id = it.optInt("id"), date = it.optString("date"), doctorName = it.optString("doctor_name"),
            items = items, gastroCount = it.optInt("gastro_count"), stellateCount = it.optInt("stellate_count"),
            quickText = it.optString("quick_text"), auditStatus = it.optString("audit_status", "pending"),
            auditNote = it.optString("audit_note"), auditBy = it.optString("audit_by")
        )
    }

    fun works(token: String): List<WorkRecord> {
        // works and cases both use getArray with a fixed self=1 query. Their parse helpers are
        // also used by reviews.
        val arr = getArray("/api/works?self=1", token)
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseWork) }
    }

    fun cases(token: String): List<CaseRecord> {
        val arr = getArray("/api/cases?self=1", token)
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseCase) }
    }

    private fun fmtHm(t: String): String {
        // Only the first H:MM or HH:MM match is used, so "7:05" becomes "07:05" and "08:30:00"
        // becomes "08:30". Text with no match is returned unchanged.
        val m = Regex("""(\d{1,2}):(\d{2})""").find(t) ?: return t
        // Zero-padding the hour is what makes the string comparison in intervalJson order times
        // correctly.
        return "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2])
    }

    private fun nextDateStr(date: String): String {
        // Only a YYYY-MM-DD pattern is recognised; anything else is returned unchanged.
        val m = Regex("""(\d{4})-(\d{2})-(\d{2})""").find(date) ?: return date
        return runCatching {
            // Calendar.getInstance carries the current time of day, but only the date fields are
            // read back below.
            val c = Calendar.getInstance()
            // Calendar months are zero-based, hence the minus one here and the plus one on output.
            c.set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt())
            // Calendar rolls over month and year ends, so the last day of a month yields day 01 of
            // the following month.
            c.add(Calendar.DAY_OF_MONTH, 1)
            "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH))
        }.getOrDefault(date)
    }

    private fun intervalJson(date: String, v: WorkInterval): JSONObject {
        // Both ends go through fmtHm first, so "7:50" and "20:30" compare as "07:50" and "20:30".
        val s = fmtHm(v.start); val e = fmtHm(v.end)
        // An end not after the start means the interval crosses midnight. Start 20:30 and end
        // 07:50 on day D give start "D 20:30" and an end dated the next day. Equal times also
        // count as crossing, giving a 24-hour span.
        val endDate = if (e <= s) nextDateStr(date) else date   // 跨天（如 20:30→07:50）
        // Each interval is sent as full "date time" strings plus the caller's reason.
        return JSONObject().put("start", "$date $s").put("end", "$endDate $e").put("reason", v.reason)
    }

    /** 批量提交工作日（POST /api/works/batch）。
     *  返回服务器为各条分配的 id 列表。 */
    fun worksBatchSubmit(token: String, cards: List<WorkCardSubmit>, reviewerId: Int): List<Int> {
        val arr = JSONArray()
        for (c in cards) {
            // All three interval kinds use the card's own date as the start day. Each crossing
            // interval moves only its end to the next day.
            val rest = JSONArray(); c.rest.forEach { rest.put(intervalJson(c.date, it)) }
            val off = JSONArray(); c.official.forEach { off.put(intervalJson(c.date, it)) }
            val ext = JSONArray(); c.extra.forEach { ext.put(intervalJson(c.date, it)) }
            // Card-level start_time and end_time are sent as bare HH:mm, unlike the intervals. The
            // same reviewerId goes on every card.
            arr.put(
                JSONObject()
                    .put("date", c.date)
                    .put("start_time", fmtHm(c.start))
                    .put("end_time", fmtHm(c.end))
                    .put("is_duty", c.isDuty)
                    .put("is_call_back", c.isCallBack)
                    .put("is_weekend_op", c.isWeekendOp)
                    .put("rest_intervals", rest)
                    .put("official_intervals", off)
                    .put("extra_intervals", ext)
                    .put("audit_user_id", reviewerId)
            )
        }
        // All cards go in one request under "list", so a failure rejects the whole batch as one
        // ApiException.
        val res = post("/api/works/batch", JSONObject().put("list", arr), token)
        val ids = res.optJSONArray("ids")
        val out = ArrayList<Int>()
        // ids is copied in server order. A missing ids array gives an empty list, and a
        // non-numeric entry becomes 0.
        if (ids != null) for (i in 0 until ids.length()) out.add(ids.optInt(i))
        return out
    }

    fun workDelete(token: String, id: Int) {
        // Unlike deleteTodo, errors propagate as exceptions; the Authorization header is always
        // set.
        execute(Request.Builder().url("$BASE/api/works/$id").delete().header("Authorization", "Bearer $token").build())
    }

    fun workResubmit(token: String, id: Int, reviewerId: Int) {
        // The reviewer key here is camelCase reviewerId, while first submissions use
        // audit_user_id.
        post("/api/works/$id/submit-review", JSONObject().put("reviewerId", reviewerId), token)
    }

    /** 提交手术列表；返回服务器分配的记录 id */
    fun caseSubmit(
        token: String, date: String, items: List<CaseItemData>,
        gastroCount: Int, stellateCount: Int, reviewerId: Int
    ): Int {
        val itemsArr = JSONArray()
        // Serialises each case item into the same shape parseCase reads back: start, end, ops, and
        // doctors with id, name, start and end.
        items.forEach { c ->
            val opsArr = JSONArray(); c.ops.forEach { opsArr.put(it) }
            val docArr = JSONArray()
            c.doctors.forEach { d ->
                docArr.put(JSONObject().put("id", d.id).put("name", d.name).put("start", d.start).put("end", d.end))
            }
            itemsArr.put(
                JSONObject().put("start", c.start).put("end", c.end)
                    .put("ops", opsArr).put("doctors", docArr)
            )
        }
        // The reviewer travels as audit_user_id alongside the per-record counts.
        val body = JSONObject()
            .put("date", date)
            .put("cases_data", itemsArr)
            .put("gastro_count", gastroCount)
            .put("stellate_count", stellateCount)
            .put("audit_user_id", reviewerId)
        val r = post("/api/cases", body, token)
        // Returns 0 when the response carries no id.
        return r.optInt("id")
    }

    fun caseDelete(token: String, id: Int) {
        // Same inline delete as workDelete, so failures propagate.
        execute(Request.Builder().url("$BASE/api/cases/$id").delete().header("Authorization", "Bearer $token").build())
    }

    fun caseResubmit(token: String, id: Int, reviewerId: Int) {
        post("/api/cases/$id/submit-review", JSONObject().put("reviewerId", reviewerId), token)
    }

    // ---- 首页月度摘要 ----

    /** GET /api/my-month-summary?month=YYYY-MM */
    fun myMonthSummary(token: String, month: String): MonthSummary {
        val r = get("/api/my-month-summary?month=$month", token)
        // latestEnd is optional. When present it becomes one display string, "date time", with a
        // cross-day marker appended when crossDay is true. When absent it is an empty string.
        val le = r.optJSONObject("latestEnd")
        val latestEnd = if (le != null) {
            val t = le.optString("time")
            val cross = le.optBoolean("crossDay")
            "${le.optString("date")} $t${if (cross) "（跨天）" else ""}"
        } else ""
        // Numeric totals default to 0 or 0.0 when missing.
        return MonthSummary(
            month = r.optString("month"),
            workDays = r.optInt("workDays"),
            hours = r.optDouble("hours", 0.0),
            caseCount = r.optInt("caseCount"),
            workPts = r.optDouble("workPts", 0.0),
            casePts = r.optDouble("casePts", 0.0),
            latestEndText = latestEnd,
            greeting = r.optString("greeting")
        )
    }

    // ---- 智能口译 ----

    data class TranscribeResult(val text: String, val gender: String)

    data class TranslationResult(val translation: String, val gloss: String, val note: String)

    /** 语音转写：上传 WAV → 原文 + 说话人性别（缺省 unknown）。 */
    fun interpreterTranscribe(token: String, wavBase64: String, lang: String): TranscribeResult {
        /**
         * Uses voiceClient like asr, so the 14-second read timeout applies. Unlike asr, it sends
         * no seconds, partial or mode fields.
         */
        val r = post(
            "/api/interpreter/transcribe",
            JSONObject().put("audio", wavBase64).put("format", "wav").put("lang", lang),
            token, voiceClient
        )
        /**
         * gender defaults to "unknown" only when the field is absent.
         */
        return TranscribeResult(r.optString("text").trim(), r.optString("gender", "unknown"))
    }

    /** 翻译文本：返回译文、注释与备注。 */
    fun interpreterTranslate(token: String, text: String, from: String, to: String): TranslationResult {
        val r = post(
            "/api/interpreter/translate",
            JSONObject().put("text", text).put("from", from).put("to", to),
            token
        )
        return TranslationResult(
            translation = r.optString("translation"),
            gloss = r.optString("gloss"),
            note = r.optString("note")
        )
    }

    /** 口译朗读：返回服务器合成的音频字节。 */
    fun interpreterTts(token: String, text: String, lang: String, gender: String): ByteArray {
        val body = JSONObject()
            .put("text", text).put("lang", lang).put("gender", gender)
        // The bytes come back through postForBytes on the base client, so an error body is still
        // turned into ApiException before any audio is returned.
        return postForBytes("/api/interpreter/tts", body, token)
    }

    // ---- AI 助手 ----

    /** 单次后台任务（task + text），返回 result 文本 */
    fun aiAssist(token: String, task: String, text: String): String {
        val body = JSONObject().put("task", task).put("text", text)
        // longClient's 100-second read timeout gives slow tasks room. A missing result gives an
        // empty string.
        return post("/api/ai/assist", body, token, longClient).optString("result")
    }

    // ---- 内线消息 ----

    /** /api/chat/contacts 的最后一条消息字段嵌套在 last 子对象里 */
    private fun chatContact(c: JSONObject, isGroup: Boolean): ChatContact {
        // When last is absent, lastBody and lastKind are empty strings and lastAt is 0. The "text"
        // default applies only inside an existing last object.
        val last = c.optJSONObject("last")
        // Groups show their member count as the title, e.g. memberCount 5 gives "5 人", while
        // people keep the server's title.
        return ChatContact(
            id = c.optInt("id"), name = c.optString("name"),
            title = if (isGroup) "${c.optInt("memberCount")} 人" else c.optString("title"),
            isGroup = isGroup, memberCount = c.optInt("memberCount"),
            unread = c.optInt("unread"),
            lastBody = last?.optString("body").orEmpty(),
            lastKind = last?.optString("kind", "text").orEmpty(),
            lastAt = last?.optLong("createdAt") ?: 0L,
            ownerId = c.optInt("ownerId"), notice = c.optString("notice")
        )
    }

    fun chatContacts(token: String): List<ChatContact> {
        val r = get("/api/chat/contacts", token)
        val out = ArrayList<ChatContact>()
        val carr = r.optJSONArray("contacts") ?: JSONArray()
        // Contacts are added before groups, and isGroup is set by which array the entry came from.
        for (i in 0 until carr.length()) carr.optJSONObject(i)?.let { out += chatContact(it, false) }
        val garr = r.optJSONArray("groups") ?: JSONArray()
        for (i in 0 until garr.length()) garr.optJSONObject(i)?.let { out += chatContact(it, true) }
        // The merged list is reordered with the comparator built from ChatContactLastAtDescending
        // wrapped by ChatContactThenByName. sortedWith is stable and returns a new list.
        return out.sortedWith(ChatContactThenByName(ChatContactLastAtDescending()))
    }

    fun chatMessages(token: String, with: Int): List<ChatMsg> {
        // A missing messages array gives an empty list. The capacity passed to buildList is only a
        // size hint.
        val arr = get("/api/chat/messages?with=$with", token).optJSONArray("messages") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped; each message is parsed by chatMsg further down.
                arr.optJSONObject(i)?.let { add(chatMsg(it)) }
            }
        }
    }

    /** 文本消息。to<0 为群，否则为对方 id；burnSeconds 为阅后即焚秒数，0 为关闭 */
    fun chatSend(token: String, to: Int, text: String, quoteId: Int = 0,
                 burnSeconds: Int = 0, burnMode: String = "first", mentions: List<Int> = emptyList()) {
        // Every message sent here has kind "text". The optional fields below are added only when
        // set, so the server sees them absent rather than zero.
        val body = JSONObject().put("to", to).put("kind", "text").put("text", text)
        if (quoteId > 0) body.put("quoteId", quoteId)
        // A burn time above 0 turns on burn-after-reading. burnMode is added only for groups (to <
        // 0), so a private message never carries it, even if the caller passes one.
        if (burnSeconds > 0) {
            body.put("burnSeconds", burnSeconds)
            // burnMode 仅群聊发送
            if (to < 0) body.put("burnMode", burnMode)
        }
        // Mentions go as a JSON array of ids and are omitted when empty.
        if (mentions.isNotEmpty()) body.put("mentions", JSONArray().apply { mentions.forEach { put(it) } })
        post("/api/chat/messages", body, token)
    }

    /** 发送图片消息 */
    fun chatSendImage(token: String, to: Int, mediaUrl: String, name: String, mime: String, size: Int) =
        chatSendMedia(token, to, "image", mediaUrl, name, mime, size)

    fun chatSendMedia(token: String, to: Int, kind: String, mediaUrl: String, name: String, mime: String,
                      size: Int, duration: Int = 0, text: String = "",
                      quoteId: Int = 0, burnSeconds: Int = 0, burnMode: String = "first") {
        // Media metadata, including mediaDuration, is always sent; 0 is the default duration.
        val body = JSONObject().put("to", to).put("kind", kind).put("mediaUrl", mediaUrl)
            .put("mediaName", name).put("mediaMime", mime).put("mediaSize", size).put("mediaDuration", duration)
        // The optional caption, quote and burn fields follow the same rules as chatSend.
        if (text.isNotBlank()) body.put("text", text)
        if (quoteId > 0) body.put("quoteId", quoteId)
        if (burnSeconds > 0) {
            body.put("burnSeconds", burnSeconds)
            if (to < 0) body.put("burnMode", burnMode)
        }
        post("/api/chat/messages", body, token)
    }

    fun chatRead(token: String, with: Int) {
        // Sends only the given id; the response is ignored.
        post("/api/chat/read", JSONObject().put("with", with), token)
    }

    fun chatRecall(token: String, id: Int) {
        // Sends an empty JSON object body, because the message id is in the path.
        post("/api/chat/messages/$id/recall", JSONObject(), token)
    }

    /**
     * Convenience wrapper that fixes kind to "image" and returns the uploaded file's url.
     */
    fun chatUploadImage(token: String, bytes: ByteArray, mime: String, fileName: String): String = chatUpload(token, "image", bytes, mime, fileName)

    /** 以原始字节上传，kind 作为查询参数；返回文件 url。 */
    fun chatUpload(token: String, kind: String, bytes: ByteArray, mime: String, fileName: String): String {
        // Sends the raw bytes as application/octet-stream and puts the real MIME type and name in
        // headers. The name is URL-encoded because OkHttp rejects non-ASCII header values, so a
        // space becomes "+" and CJK characters become %XX sequences.
        val req = Request.Builder()
            .url("$BASE/api/chat/upload?kind=$kind")
            .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .header("Authorization", "Bearer $token")
            .header("X-File-Type", mime)
            .header("X-File-Name", URLEncoder.encode(fileName, "UTF-8"))
            .build()
        // Goes through execute on the base client, so an upload gets the 40-second write timeout.
        // A missing url yields an empty string.
        return execute(req).optString("url")
    }

    fun chatGroupCreate(token: String, name: String, memberIds: List<Int>): ChatContact? {
        // Returns null if the response lacks a group object; otherwise the group is parsed the
        // same way as a group in the contacts list.
        val body = JSONObject().put("name", name)
            .put("memberIds", JSONArray().apply { memberIds.forEach { put(it) } })
        val g = post("/api/chat/groups", body, token).optJSONObject("group") ?: return null
        return chatContact(g, true)
    }

    fun chatGroupInfo(token: String, gid: Int): ChatGroupInfo {
        val r = get("/api/chat/groups/$gid", token)
        // Group fields come from the nested group object, while the caller's permission flags come
        // from the top level; isAdmin, for instance, maps from isGroupAdmin there.
        val g = r.optJSONObject("group") ?: JSONObject()
        val members = ArrayList<ChatMember>()
        val mArr = g.optJSONArray("members") ?: JSONArray()
        for (i in 0 until mArr.length()) {
            // Non-object member entries are skipped.
            val it = mArr.optJSONObject(i) ?: continue
            members += ChatMember(
                id = it.optInt("id"), name = it.optString("name"),
                username = it.optString("username"), title = it.optString("title"),
                isOwner = it.optBoolean("isOwner"), isAdmin = it.optBoolean("isAdmin")
            )
        }
        return ChatGroupInfo(
            name = g.optString("name"), memberCount = g.optInt("memberCount"),
            ownerId = g.optInt("ownerId"), notice = g.optString("notice"),
            isOwner = r.optBoolean("isOwner"), isAdmin = r.optBoolean("isGroupAdmin"),
            canManage = r.optBoolean("canManage"), canRename = r.optBoolean("canRename"),
            canSetAdmin = r.optBoolean("canSetAdmin"),
            joinConfirm = r.optBoolean("joinConfirm"), allowAllEditName = r.optBoolean("allowAllEditName"),
            members = members
        )
    }

    fun chatGroupRename(token: String, gid: Int, name: String) {
        // Rename and notice share the same PUT path, each sending a single field.
        put("/api/chat/groups/$gid", JSONObject().put("name", name), token)
    }
    fun chatGroupNotice(token: String, gid: Int, notice: String) {
        put("/api/chat/groups/$gid", JSONObject().put("notice", notice), token)
    }
    fun chatGroupSettings(token: String, gid: Int, joinConfirm: Boolean, allowAllEditName: Boolean) {
        // Both flags are always sent together in one body.
        post("/api/chat/groups/$gid/settings",
             JSONObject().put("joinConfirm", joinConfirm).put("allowAllEditName", allowAllEditName), token)
    }
    /** 返回 (已加入数, 待审批数) */
    fun chatGroupAdd(token: String, gid: Int, ids: List<Int>): Pair<Int, Int> {
        val arr = JSONArray().apply { ids.forEach { put(it) } }
        val r = post("/api/chat/groups/$gid/members", JSONObject().put("memberIds", arr), token)
        // Only the sizes of the added and pending arrays are returned; missing arrays count as 0.
        return (r.optJSONArray("added")?.length() ?: 0) to (r.optJSONArray("pending")?.length() ?: 0)
    }
    /** 移除成员；退群时传自己的 id */
    fun chatGroupRemove(token: String, gid: Int, uid: Int) {
        post("/api/chat/groups/$gid/members/remove", JSONObject().put("userId", uid), token)
    }
    /**
     * Leaving is the same remove call, made with the caller's own id.
     */
    fun chatGroupLeave(token: String, gid: Int, selfId: Int) = chatGroupRemove(token, gid, selfId)
    fun chatGroupAdmin(token: String, gid: Int, uid: Int, admin: Boolean) {
        // admin=true grants the role and false revokes it, sent as a userId/admin pair.
        post("/api/chat/groups/$gid/admins", JSONObject().put("userId", uid).put("admin", admin), token)
    }
    fun chatGroupDissolve(token: String, gid: Int) {
        post("/api/chat/groups/$gid/dissolve", JSONObject(), token)
    }
    /** 待处理的入群申请；空队列返回空 List */
    fun chatJoinRequests(token: String): List<ChatJoinRequest> {
        // A missing requests array yields an empty list; non-object entries are skipped.
        val arr = get("/api/chat/join-requests", token).optJSONArray("requests") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                ChatJoinRequest(it.optInt("id"), it.optInt("groupId"),
                    it.optString("name"), it.optString("inviter"))
            }
        }
    }

    /** accept=true 同意，false 拒绝 */
    fun chatJoinDecide(token: String, requestId: Int, accept: Boolean) {
        post("/api/chat/join-requests/$requestId/decide", JSONObject().put("accept", accept), token)
    }
    /** 删除 / 清空整段私聊会话。delete=true 删除、false 清空 */
    fun chatConversation(token: String, peer: Int, delete: Boolean) {
        // delete picks between two endpoints; both take only the peer id.
        post(if (delete) "/api/chat/conversation/delete" else "/api/chat/conversation/clear", JSONObject().put("peer", peer), token)
    }

    // ---- 审核 ----

    data class PendingWork(val rec: WorkRecord, val points: Double)

    data class PendingCase(val rec: CaseRecord, val points: Double)

    /** 返回 (待审工作记录, 待审手术记录) */
    fun reviews(token: String): Pair<List<PendingWork>, List<PendingCase>> {
        /**
         * Each pending record's points value sits on the same object as the record itself and
         * defaults to 0.0.
         */
        val r = get("/api/reviews", token)
        val works = ArrayList<PendingWork>()
        val wArr = r.optJSONArray("works") ?: JSONArray()
        for (i in 0 until wArr.length()) {
            // Reuses parseWork and parseCase, so pending records have the same shape as the user's
            // own lists.
            val it = wArr.optJSONObject(i) ?: continue
            works += PendingWork(parseWork(it), it.optDouble("points", 0.0))
        }
        val cases = ArrayList<PendingCase>()
        val cArr = r.optJSONArray("cases") ?: JSONArray()
        for (i in 0 until cArr.length()) {
            val it = cArr.optJSONObject(i) ?: continue
            cases += PendingCase(parseCase(it), it.optDouble("points", 0.0))
        }
        return works to cases
    }

    fun reviewWork(token: String, id: Int, action: String, note: String) {
        // action is passed through as given, and the note is always sent, even when empty.
        post("/api/works/$id/review", JSONObject().put("action", action).put("note", note), token)
    }

    fun reviewCase(token: String, id: Int, action: String, note: String) {
        post("/api/cases/$id/review", JSONObject().put("action", action).put("note", note), token)
    }

    /** /api/chat/messages 的单条消息解析 */
    private fun chatMsg(m: JSONObject): ChatMsg {
        // card and quote are optional nested objects. When absent, their text fields become empty
        // strings and quoteId becomes 0.
        val card = m.optJSONObject("card")
        val quote = m.optJSONObject("quote")
        // kind defaults to "text" and burnMode to "first" when absent, matching the defaults
        // chatSend uses.
        return ChatMsg(
            id = m.optInt("id"), mine = m.optBoolean("mine"),
            senderName = m.optString("senderName"),
            body = m.optString("body"), kind = m.optString("kind", "text"),
            mediaUrl = m.optString("mediaUrl"), mediaName = m.optString("mediaName"),
            mediaMime = m.optString("mediaMime"), mediaSize = m.optInt("mediaSize"),
            mediaDuration = m.optInt("mediaDuration"),
            createdAt = m.optLong("createdAt"), recalled = m.optBoolean("recalled"),
            quoteText = quote?.optString("text").orEmpty(), quoteSender = quote?.optString("sender").orEmpty(),
            quoteId = quote?.optInt("id") ?: 0,
            cardTitle = card?.optString("title").orEmpty(), cardSubtitle = card?.optString("subtitle").orEmpty(),
            cardSummary = card?.optString("summary").orEmpty(),
            burnSeconds = m.optInt("burnSeconds"), burnMode = m.optString("burnMode", "first"),
            burnAt = m.optLong("burnAt"),
            readCount = m.optInt("readCount"), readTotal = m.optInt("readTotal")
        )
    }

    // ---- AI 对话（/api/ai/chat） ----

    /** 把最近历史拼成 [{role,content}] 发服务端（最多末 10 段、每段 ≤4000 字） */
    fun aiChat(
        token: String,
        history: List<Pair<String, String>>,
        imageDataUrl: String = "",
        context: String = "android-native"
    ): String {
        val messages = JSONArray()
        // takeLast(10) runs before blank entries are dropped, so fewer than 10 messages may be
        // sent; 10 entries with 3 blank send 7.
        history.takeLast(10).forEach { (role, content) ->
            val r = if (role == "assistant") "assistant" else "user"
            // Any role other than "assistant" is sent as "user", and content is cut to its first
            // 4000 characters.
            if (content.isNotBlank()) messages.put(JSONObject().put("role", r).put("content", content.take(4000)))
        }
        val body = JSONObject().put("messages", messages).put("context", context)
        if (imageDataUrl.isNotBlank()) {
            // The image string is sent as given, with mime fixed to image/jpeg.
            body.put("image", JSONObject().put("mime", "image/jpeg").put("data", imageDataUrl))
        }
        // Uses longClient; a missing reply yields an empty string.
        return post("/api/ai/chat", body, token, longClient).optString("reply")
    }

    /** 服务端保存的 AI 对话历史条目 */
    data class AiHistoryItem(val id: Int, val role: String, val content: String, val at: Long)

    fun aiHistory(token: String, limit: Int = 60): List<AiHistoryItem> {
        /**
         * limit goes into the query, 60 by default.
         */
        val arr = get("/api/ai/history?limit=$limit", token).optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                AiHistoryItem(it.optInt("id"), it.optString("role"), it.optString("content"), it.optLong("at"))
            }
        }
    }

    fun aiClearHistory(token: String) {
        // Clears through the generic delete helper, so a failure raises ApiException.
        delete("/api/ai/history", token)
    }

    // ---- 记事本（/api/notes） ----

    /** 记事本条目 */
    data class NoteItem(
        val id: Int, val title: String, val content: String, val sourceUrl: String,
        val sourceTitle: String, val favorite: Boolean, val createdAt: Long, val updatedAt: Long
    )

    private fun parseNote(o: JSONObject) = NoteItem(
        id = o.optInt("id"), title = o.optString("title"), content = o.optString("content"),
        sourceUrl = o.optString("sourceUrl"), sourceTitle = o.optString("sourceTitle"),
        favorite = o.optBoolean("favorite"),
        createdAt = o.optLong("createdAt"), updatedAt = o.optLong("updatedAt")
    )

    /** 搜索 + 仅收藏过滤（走 query string） */
    fun notes(token: String, q: String = "", favOnly: Boolean = false): List<NoteItem> {
        // q 经 URL 编码，避免中文/＃等破坏查询串
        val enc = URLEncoder.encode(q.trim(), "UTF-8")
        /**
         * limit=300 is always sent. q is added only when non-blank, and then in trimmed, encoded
         * form; " a b " becomes "a+b".
         */
        val url = buildString {
            append("/api/notes?limit=300")
            if (q.isNotBlank()) append("&q=").append(enc)
            // fav=1 is added only when favOnly is set.
            if (favOnly) append("&fav=1")
        }
        val arr = get(url, token).optJSONArray("items") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Non-object items are skipped.
                val it = arr.optJSONObject(i) ?: continue
                add(parseNote(it))
            }
        }
    }

    /** 创建笔记；sourceUrl/sourceTitle 可选 */
    fun noteCreate(token: String, title: String, content: String, sourceUrl: String = "", sourceTitle: String = ""): NoteItem? {
        // Each field is cut client-side before sending: title to 200, content to 20000, source url
        // to 800 and source title to 300 characters.
        val body = JSONObject()
            .put("title", title.take(200))
            .put("content", content.take(20000))
            .put("sourceUrl", sourceUrl.take(800))
            .put("sourceTitle", sourceTitle.take(300))
        // Returns null when the response lacks a note object.
        return post("/api/notes", body, token).optJSONObject("note")?.let { parseNote(it) }
    }

    /** 全字段更新（PUT），含收藏标记 */
    fun noteUpdate(token: String, id: Int, title: String, content: String, favorite: Boolean): NoteItem? {
        // Uses the same title and content limits as noteCreate. The source fields are not part of
        // this body.
        val body = JSONObject()
            .put("title", title.take(200))
            .put("content", content.take(20000))
            .put("favorite", favorite)
        return put("/api/notes/$id", body, token).optJSONObject("note")?.let { parseNote(it) }
    }

    fun noteDelete(token: String, id: Int) {
        // A failure raises ApiException through execute.
        delete("/api/notes/$id", token)
    }

    // ---- 新闻（/api/news） ----

    data class NewsItem(
        val id: String, val type: String, val title: String, val source: String,
        val date: String, val summary: String, val url: String, val lang: String
    )

    /** zh + en 合并为单列表 */
    data class NewsFeed(val items: List<NewsItem>, val updatedAt: Long, val errors: String)

    /**
     * A null array from a missing key yields an empty list; non-object entries are skipped.
     */
    private fun parseNews(arr: JSONArray?): List<NewsItem> {
        val out = mutableListOf<NewsItem>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            out += NewsItem(
                id = it.optString("id"), type = it.optString("type"),
                title = it.optString("title"), source = it.optString("source"),
                date = it.optString("date"), summary = it.optString("summary"),
                url = it.optString("url"), lang = it.optString("lang")
            )
        }
        return out
    }

    fun news(): NewsFeed {
        // The feed is fetched with a null token, so no Authorization header is sent.
        val r = get("/api/news", null)
        val zh = parseNews(r.optJSONArray("zh"))
        val en = parseNews(r.optJSONArray("en"))
        val errArr = r.optJSONArray("errors")
        // Error messages are joined with a full-width semicolon into one string, which is empty
        // when there is no errors array.
        val errs = if (errArr != null) (0 until errArr.length()).joinToString("；") { errArr.optString(it) } else ""
        // Chinese items come first, then English, each in server order.
        return NewsFeed(items = zh + en, updatedAt = r.optLong("updatedAt"), errors = errs)
    }

    /** 强制刷新（带 token），返回刷新后的完整 feed */
    fun newsRefresh(token: String): NewsFeed {
        // When the refresh response lacks cache, a second request is made through news(), and the
        // errors then come from that GET.
        val cacheObj = post("/api/news/refresh", JSONObject(), token).optJSONObject("cache")
            ?: return news()  // refresh 没返回 cache 时降级到 GET
        val zh = parseNews(cacheObj.optJSONArray("zh"))
        val en = parseNews(cacheObj.optJSONArray("en"))
        // A result built from the refresh cache always reports errors as an empty string.
        return NewsFeed(items = zh + en, updatedAt = cacheObj.optLong("updatedAt"), errors = "")
    }

    // ---- 网页阅读器：fetch 端点需要 Authorization ----

    /** 单页可读文本 */
    data class ReaderDoc(val title: String, val site: String, val text: String, val truncated: Boolean, val url: String)

    fun readerFetch(token: String, url: String): ReaderDoc {
        /**
         * The target url is trimmed and encoded so its own ?, & and # characters do not break this
         * query string.
         */
        val enc = URLEncoder.encode(url.trim(), "UTF-8")
        val r = get("/api/reader/fetch?url=$enc", token)
        /**
         * If the server returns no url, the caller's original, untrimmed url is kept.
         */
        return ReaderDoc(
            title = r.optString("title"), site = r.optString("site"),
            text = r.optString("text"), truncated = r.optBoolean("truncated"),
            url = r.optString("url").ifBlank { url }
        )
    }
}
