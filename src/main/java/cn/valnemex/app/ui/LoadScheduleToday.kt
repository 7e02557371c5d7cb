/*
 * Fetches the schedule through Api.scheduleToday, passing the given token together with Session's
 * current campus.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ScheduleToday
import cn.valnemex.app.data.Session

internal suspend fun loadScheduleToday(token: String): ScheduleToday = Api.scheduleToday(token, Session.campus)
