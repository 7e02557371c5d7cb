/*
 * Unit tests for the toolbox's pure calculators, with no Android runtime needed.
 */
package cn.valnemex.app

import cn.valnemex.app.ui.drugRows
import cn.valnemex.app.ui.localAnesthetics
import cn.valnemex.app.ui.maxMg
import cn.valnemex.app.ui.parseWeight
import cn.valnemex.app.ui.pumpRate
import cn.valnemex.app.ui.stopBangRisk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ToolboxCalcTest {
    @Test fun pumpRateIsDoseTimesWeightTimes60OverConcentration() {
        // 0.03 × 70 × 60 / 20 = 6.3, and 0.5 × 70 × 60 / 40 = 52.5.
        assertEquals(6.3, pumpRate(0.03, 70.0, 20.0), 1e-9)
        assertEquals(52.5, pumpRate(0.5, 70.0, 40.0), 1e-9)
    }

    @Test fun localAnaestheticMaximumIsPerKgCappedAtCap() {
        val lido = localAnesthetics.first { it.name == "利多卡因" }
        // 4.5 mg/kg × 50 = 225 stays under the cap, while × 70 = 315 is capped at 300.
        assertEquals(225.0, lido.maxMg(50.0), 1e-9)
        assertEquals(300.0, lido.maxMg(70.0), 1e-9)
    }

    @Test fun weightMustBeAPositiveNumber() {
        // Blank text, text that is not a number, zero and negatives all give null.
        for (bad in listOf("", " ", "七十", "0", "-5")) assertNull(bad, parseWeight(bad))
        // Spaces around the number are ignored.
        assertEquals(70.5, parseWeight(" 70.5 ")!!, 1e-9)
    }

    @Test fun doseRowsAndStopBangBands() {
        // At 70 kg, 105–175 mg is 1.5–2.5 mg/kg.
        assertEquals("105–175 mg", drugRows.first { it.name.startsWith("丙泊酚") }.calc(70.0))
        // For these scores: 2 is low risk, 3 and 4 are intermediate, and 5 is high.
        assertEquals(listOf("低危", "中危", "中危", "高危"), listOf(2, 3, 4, 5).map(::stopBangRisk))
    }
}
