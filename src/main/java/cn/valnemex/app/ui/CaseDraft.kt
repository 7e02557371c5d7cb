package cn.valnemex.app.ui

// 病例草稿：开始/结束时间、手术列表与医生
internal data class CaseDraft(
    val start: String, val end: String, val ops: List<String>,
    val docs: List<CaseDoctorDraft>
)
