/*
 * Fetches the month summary for a token and month by calling Api.myMonthSummary directly.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.MonthSummary

internal suspend fun loadMonthSummary(token: String, month: String): MonthSummary =
    Api.myMonthSummary(token, month)
