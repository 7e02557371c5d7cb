/*
 * Checks how Api.scheduleMonth parses a month's JSON into MonthSchedule, and how zoneName and
 * cellAt pick among duplicate entries.
 */
package cn.valnemex.app

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.MonthSchedule
import cn.valnemex.app.data.ScheduleCell
import cn.valnemex.app.data.ScheduleZone
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    @Test fun entryKeysBecomeFilledCellsOnly() {
        // Entry keys are "row|zone". Only 3|A has a numeric row, exactly two parts and a
        // doctor_id, and so only it becomes a cell. 3|B has a null id, 3|C has none, x|A has a
        // non-numeric row, and 3|A|B and 3 have the wrong number of parts.
        val body = """{"year":2025,"month":3,"rows":[{"row_no":3,"dates":[3,4],"weekday":"周六","isWeekend":true,"dayLabel":"3-4日"}],
            "entries":{"3|A":{"doctor_id":2,"doctor_name":"李四"},"3|B":{"doctor_id":null,"doctor_name":"空"},
            "3|C":{"doctor_name":"无号"},"x|A":{"doctor_id":1},"3|A|B":{"doctor_id":1},"3":{"doctor_id":1}}}"""
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server answers every path with the same body, so the request's path and parameters
        // do not matter here.
        http.createContext("/") { ex ->
            val b = body.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        http.start()
        // The try/finally stops the server even when parsing throws, and the parsed month is still
        // kept in s.
        val s = try {
            System.setProperty("api.base", "http://127.0.0.1:${http.address.port}")
            Api.scheduleMonth("t", "2025-03", "longxi")
        } finally { http.stop(0) }
        assertEquals(listOf(ScheduleCell(3, "A", 2, "李四")), s.cells)
        assertEquals(listOf(3, 4), s.rows.single().dates)
        assertEquals(true, s.rows.single().isWeekend)
    }

    /**
     * Two zones share the key A, and two cells share row 1 with zone A.
     */
    @Test fun cellAtAndZoneNameTakeTheFirstMatchOrFallBack() {
        val s = MonthSchedule(
            "k", 2025, 3, "longxi", "龙溪院区", emptyList(),
            listOf(ScheduleZone("A", "手术一区", "op"), ScheduleZone("A", "重复", "op")), emptyList(),
            listOf(ScheduleCell(1, "A", 1, "张三"), ScheduleCell(1, "A", 2, "李四"), ScheduleCell(2, "B", 3, "王五")),
        )
        // The first zone named A wins, and an unknown key falls back to the key itself.
        assertEquals("手术一区", s.zoneName("A"))
        assertEquals("Z", s.zoneName("Z"))
        assertEquals("张三", s.cellAt(1, "A")?.doctorName)
        assertEquals("王五", s.cellAt(2, "B")?.doctorName)
        // Row and zone must both match: row 1 has no B, and row 2 has no A.
        assertNull(s.cellAt(1, "B"))
        assertNull(s.cellAt(2, "A"))
    }
}
