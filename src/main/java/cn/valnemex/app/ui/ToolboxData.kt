/*
 * Holds the reference lists shown by the toolbox screens. Emergency cards, Epworth items and
 * vasopressor drugs can be replaced from the bundled JSON asset, and the other lists are fixed.
 * `ensure` runs its parse at most once per process, guarded by `loaded`. Each of the three
 * sections is replaced only when its array is present and yields a non-empty list. Until `ensure`
 * has been called, `emgCards` is empty and the other two lists hold their hardcoded defaults.
 */
package cn.valnemex.app.ui

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * 工具箱模块的硬编码兜底数据：先让界面在资源未就绪时可用；
 * 之后从 assets/toolbox-data.json 覆盖。
 */

/** 数据来源于 assets/toolbox-data.json；文件缺失 / JSON 异常 / 某字段缺失时回退到硬编码默认值。 */
object ToolboxData {

    // 懒加载标记（只读一次资源）
    var loaded = false
        /**
         * Only `ensure` can flip this flag, so callers can read it but not force a reload.
         */
        private set

    fun ensure(ctx: Context) {
        if (loaded) return
        // The flag is set before parsing, so a missing asset or bad JSON is not retried later and
        // the lists keep their current values.
        loaded = true

        // Any exception is swallowed, so `ensure` never throws. A section assigned before a later
        // failure stays replaced.
        runCatching {
            val text = ctx.assets.open("toolbox-data.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(text)

            // emg
            val emgArr = root.optJSONArray("emg")
            if (emgArr != null && emgArr.length() > 0) {
                val list = mutableListOf<EmgCard>()
                for (i in 0 until emgArr.length()) {
                    // Entries that are not JSON objects are skipped rather than ending the parse.
                    val o = emgArr.optJSONObject(i) ?: continue
                    val sArr = o.optJSONArray("s")
                    val steps = mutableListOf<String>()
                    if (sArr != null) {
                        for (j in 0 until sArr.length()) steps.add(sArr.optString(j))
                    }
                    // `optString` turns a missing key into an empty string, so a card with no "p"
                    // key gets empty `points` instead of failing.
                    list.add(
                        EmgCard(
                            title = o.optString("t"),
                            group = o.optString("b"),
                            kind = o.optString("c"),
                            scene = o.optString("w"),
                            steps = steps,
                            points = o.optString("p")
                        )
                    )
                }
                // The list can be empty if every entry was skipped, and in that case the current
                // value is kept.
                if (list.isNotEmpty()) emgCards = list
            }

            // ep
            val epArr = root.optJSONArray("ep")
            if (epArr != null && epArr.length() > 0) {
                val list = mutableListOf<String>()
                // Every index is added as its string form, so non-string entries still count as
                // items.
                for (i in 0 until epArr.length()) list.add(epArr.optString(i))
                // Because the array is non-empty and nothing is skipped, this check is always true
                // here.
                if (list.isNotEmpty()) epworthItems = list
            }

            // vaso
            val vasoArr = root.optJSONArray("vaso")
            if (vasoArr != null && vasoArr.length() > 0) {
                val list = mutableListOf<VasoDrug>()
                for (i in 0 until vasoArr.length()) {
                    // Non-object entries are skipped here too, so `vaso` can end up shorter than
                    // the JSON array.
                    val o = vasoArr.optJSONObject(i) ?: continue
                    // Missing numbers default to 0.0. For example, {"n":"X","dose":0.1} gives conc
                    // 0.0, dose 0.1 and range "".
                    list.add(
                        VasoDrug(
                            name = o.optString("n"),
                            conc = o.optDouble("conc", 0.0),
                            dose = o.optDouble("dose", 0.0),
                            range = o.optString("range")
                        )
                    )
                }
                if (list.isNotEmpty()) vaso = list
            }
        }
    }

    // ---------- EMG 卡片 ----------
    var emgCards: List<EmgCard> = emptyList()
        /**
         * There is no hardcoded fallback for this list, so it stays empty unless the asset
         * supplies cards.
         */
        private set

    // ---------- Epworth 量表条目 ----------
    var epworthItems: List<String> = defaultEpworth()
        /**
         * Starts with the eight `defaultEpworth` items until the "ep" array replaces them.
         */
        private set

    // ---------- STOP-BANG 条目 ----------
    val stopBangItems: List<String> = listOf(
        "Snoring 打鼾响亮（隔门可闻）",
        "Tired 白天疲乏 / 嗜睡",
        "Observed 被人观察到呼吸暂停",
        "Pressure 高血压（已诊断 / 在治疗）",
        "BMI > 35 kg/m²",
        "Age > 50 岁",
        "Neck 颈围 > 40 cm",
        "Gender 男性"
    )

    // ---------- RASS 分级 ----------
    val rassRows: List<String> = listOf(
        "+4　好斗、有攻击性",
        "+3　非常躁动，拔管 / 拽引流",
        "+2　躁动，频繁无目的动作",
        "+1　焦虑、紧张",
        "0　清醒、平静",
        "−1　嗜睡，呼唤睁眼维持 > 10 秒",
        "−2　轻度镇静，呼唤短暂睁眼 < 10 秒",
        "−3　中度镇静，对呼唤有动作但无眼神",
        "−4　深度镇静，对躯体刺激有反应",
        "−5　不可唤醒，对刺激无反应"
    )

    // ---------- 升压药 ----------
    var vaso: List<VasoDrug> = defaultVaso()
        /**
         * Starts with the eight `defaultVaso` entries until the "vaso" array replaces them.
         */
        private set

    // ---------- 升压药用药参考 ----------
    val vasoRefs: List<VasoRef> = listOf(
        VasoRef("去甲肾上腺素", "1 mg / 50 mL = 20 μg/mL", "0.05–0.3 μg/kg/min", "α 为主，升压；外渗可致组织坏死，尽量中心静脉"),
        VasoRef("肾上腺素", "1 mg / 50 mL = 20 μg/mL", "0.01–0.1 μg/kg/min", "α+β，升压兼强心；注意心律失常、血糖升高"),
        VasoRef("去氧肾上腺素", "10 mg / 50 mL = 200 μg/mL", "0.5–2 μg/kg/min（或 50–100 μg 静推）", "纯 α，升压；反射性心动过缓"),
        VasoRef("多巴胺", "20 mg / 50 mL = 400 μg/mL", "2–10 μg/kg/min", "剂量相关 α/β 效应；大剂量升压，注意心律"),
        VasoRef("多巴酚丁胺", "20 mg / 50 mL = 400 μg/mL", "2–10 μg/kg/min", "β1 为主，增强心肌收缩；可致心动过速、低血压"),
        VasoRef("硝酸甘油", "5 mg / 50 mL = 100 μg/mL", "0.1–0.5 μg/kg/min", "静脉扩张、降压 / 改善心肌缺血；注意头痛、耐药"),
        VasoRef("硝普钠", "10 mg / 50 mL = 200 μg/mL", "0.3–3 μg/kg/min", "动静脉扩张；避光，警惕氰化物蓄积"),
        VasoRef("米力农", "10 mg / 50 mL = 200 μg/mL", "0.25–0.75 μg/kg/min", "磷酸二酯酶抑制剂，强心扩血管；注意低血压、血小板")
    )

    // ---------- 神经阻滞 ----------
    val nerveBlocks: List<NerveBlock> = listOf(
        NerveBlock("肌间沟臂丛", "15–20 mL", "0.5% / 0.25–0.5%", "10–20 min / 6–12 h", "肩及上臂外侧；注意膈神经麻痹、喉返神经、Horner"),
        NerveBlock("锁骨上臂丛", "20–25 mL", "0.5% / 0.25–0.5%", "10–20 min / 6–12 h", "上臂以下；气胸风险，需清楚胸膜边界"),
        NerveBlock("腋路臂丛", "25–30 mL", "0.5% / 0.25–0.5%", "15–25 min / 6–10 h", "肘以下；注意腋动脉周围血管内注射"),
        NerveBlock("股神经", "15–20 mL", "0.5% / 0.25–0.5%", "15–20 min / 6–12 h", "股骨 / 膝关节手术；避免误入股动脉"),
        NerveBlock("坐骨神经（臀下 / 腘窝）", "20–25 mL", "0.5% / 0.25–0.5%", "15–30 min / 8–16 h", "小腿 / 足；常与股神经或隐神经联合"),
        NerveBlock("髂筋膜 / 髂前上棘", "20–30 mL", "0.5% / 0.25–0.5%", "15–25 min / 6–12 h", "髋部 / 大腿前侧；股神经阻滞替代，注意肌力影响"),
        NerveBlock("腹横肌平面 TAP", "每侧 20–25 mL", "0.5% / 0.25%", "15–30 min / 6–12 h", "腹部切口镇痛；避免误入腹腔 / 血管"),
        NerveBlock("竖脊肌平面 ESP", "20–30 mL", "0.5% / 0.25–0.5%", "15–30 min / 8–16 h", "胸腹壁 / 肋骨镇痛；注意硬膜外扩散与低血压"),
        NerveBlock("前锯肌平面 SAP", "20–30 mL", "0.5% / 0.25–0.5%", "15–30 min / 8–12 h", "胸壁 / 乳腺手术；注意胸长神经、血管")
    )
}
