/*
 * Holds a stored work record with its audit fields, and derives a shift label from its flags.
 */
package cn.valnemex.app.data

data class WorkRecord(
    val id: Int,
    val date: String,
    val doctorName: String,
    val startTime: String,
    val endTime: String,
    val endDate: String,
    val isDuty: Boolean,
    val isCallBack: Boolean,
    val isWeekendOp: Boolean,
    val extraReason: String,
    val auditStatus: String,
    val auditNote: String,
    val auditBy: String
) {
    /**
     * Flags are tested in order, so when several are set the first one wins; if none is set the
     * label falls back to the default.
     */
    val shiftLabel: String get() = when {
        isDuty -> "值班"
        isCallBack -> "叫回"
        isWeekendOp -> "周末择期"
        else -> "普通"
    }
}
