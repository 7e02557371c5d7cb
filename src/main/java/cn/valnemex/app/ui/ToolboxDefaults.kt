package cn.valnemex.app.ui

// Epworth 默认条目
internal fun defaultEpworth(): List<String> = listOf(
    "坐着阅读时",
    "看电视时",
    "在公共场合坐着不动时",
    "连续乘车 1 小时",
    "下午躺下休息时",
    "坐着与人交谈时",
    "午餐（不饮酒）后安静坐着",
    "开车等红灯几分钟"
)

// 升压药默认表
internal fun defaultVaso(): List<VasoDrug> = listOf(
    VasoDrug("去甲肾上腺素", 20.0, 0.1, "0.05–0.3 μg/kg/min"),
    VasoDrug("肾上腺素", 20.0, 0.03, "0.01–0.1 μg/kg/min"),
    VasoDrug("去氧肾上腺素", 200.0, 0.5, "0.5–2 μg/kg/min"),
    VasoDrug("多巴胺", 400.0, 3.0, "2–10 μg/kg/min"),
    VasoDrug("多巴酚丁胺", 400.0, 3.0, "2–10 μg/kg/min"),
    VasoDrug("硝酸甘油", 100.0, 0.2, "0.1–0.5 μg/kg/min"),
    VasoDrug("硝普钠", 200.0, 0.5, "0.3–3 μg/kg/min"),
    VasoDrug("米力农", 200.0, 0.375, "0.25–0.75 μg/kg/min")
)
