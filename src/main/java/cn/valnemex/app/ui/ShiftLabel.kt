/*
 * Formats a shift as name:doctorName, substituting 未排 when the doctor name is blank.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.ShiftItem

internal object ShiftLabel : (ShiftItem) -> CharSequence {
    override fun invoke(it: ShiftItem): CharSequence = "${it.name}:${it.doctorName.ifBlank { "未排" }}"
}
