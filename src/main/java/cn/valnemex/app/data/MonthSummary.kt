/*
 * Plain value bundle of one month's work totals, points and display text.
 */
package cn.valnemex.app.data

data class MonthSummary(
    val month: String,
    val workDays: Int,
    val hours: Double,
    val caseCount: Int,
    val workPts: Double,
    val casePts: Double,
    val latestEndText: String,
    val greeting: String,
)
