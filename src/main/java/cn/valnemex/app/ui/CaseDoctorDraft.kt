/*
 * Pairs one doctor with start and end text, listed in CaseDraft's docs.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.DoctorInfo

internal data class CaseDoctorDraft(val doc: DoctorInfo, val start: String, val end: String)
