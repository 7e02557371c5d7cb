/*
 * One campus's monthly schedule grid; each cell ties a row number and zone key to a doctor.
 */
package cn.valnemex.app.data

data class MonthSchedule(
    val key: String,
    val year: Int,
    val month: Int,
    val campus: String,
    val campusName: String,
    val campuses: List<CampusInfo>,
    val zones: List<ScheduleZone>,
    val rows: List<ScheduleRow>,
    val cells: List<ScheduleCell>,
) {
    /**
     * Falls back to the key itself when no zone matches.
     */
    fun zoneName(key: String): String = zones.firstOrNull { it.key == key }?.name ?: key
    /**
     * Returns the first matching cell, or null when that slot is empty.
     */
    fun cellAt(rowNo: Int, zoneKey: String): ScheduleCell? =
        cells.firstOrNull { it.rowNo == rowNo && it.zoneKey == zoneKey }
}
