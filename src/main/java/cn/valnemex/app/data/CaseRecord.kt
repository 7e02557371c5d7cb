/*
 * Immutable case entry bundling its item list, two counts, quick text and audit fields.
 */
package cn.valnemex.app.data

data class CaseRecord(
    val id: Int,
    val date: String,
    val doctorName: String,
    val items: List<CaseItemData>,
    val gastroCount: Int,
    val stellateCount: Int,
    val quickText: String,
    val auditStatus: String,
    val auditNote: String,
    val auditBy: String
)
