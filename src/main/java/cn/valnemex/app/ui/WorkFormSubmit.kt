/*
 * Maps the form's Compose state into request objects and sends them in a single Api call, with the
 * isWork flag choosing the target.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.CaseDoctor
import cn.valnemex.app.data.CaseItemData
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.WorkCardSubmit
import cn.valnemex.app.data.WorkInterval

// Submits either the work cards or the case items, depending on the active form,
// and returns the API result.
internal suspend fun submitWorkForm(
    cards: SnapshotStateList<WorkCardDraft>,
    token: String,
    items: SnapshotStateList<CaseDraft>,
    isWork: MutableState<Boolean>,
    reviewer: MutableState<Reviewer?>,
    caseDate: MutableState<String>,
    gastro: MutableState<String>,
    stellate: MutableState<String>
): Any? {
    if (isWork.value) {
        // Shift code 1, 2 or 3 sets one of the three flags, and any other value leaves all three
        // false; intervals with a blank start or end are dropped, and only extra intervals carry a
        // reason.
        val works = cards.map { d ->
            WorkCardSubmit(
                d.date,
                d.start,
                d.end,
                d.shift == 1,
                d.shift == 2,
                d.shift == 3,
                d.rest.filter { it.start.isNotBlank() && it.end.isNotBlank() }.map { WorkInterval(it.start, it.end) },
                d.official.filter { it.start.isNotBlank() && it.end.isNotBlank() }.map { WorkInterval(it.start, it.end) },
                d.extra.filter { it.start.isNotBlank() && it.end.isNotBlank() }.map { WorkInterval(it.start, it.end, it.reason) }
            )
        }
        // The `!!` throws if no reviewer is selected, so the caller must set one first.
        return Api.worksBatchSubmit(token, works, reviewer.value!!.userId)
    } else {
        // Drafts lacking operations or doctors are skipped, so an incomplete form can send an
        // empty list.
        val list = items.filter { it.ops.isNotEmpty() && it.docs.isNotEmpty() }.map { c ->
            CaseItemData(c.start, c.end, c.ops, c.docs.map { dd -> CaseDoctor(dd.doc.id, dd.doc.name, dd.start, dd.end) })
        }
        // Blank or non-numeric counts become 0; for example "3a" is sent as 0.
        return Api.caseSubmit(token, caseDate.value, list, gastro.value.toIntOrNull() ?: 0, stellate.value.toIntOrNull() ?: 0, reviewer.value!!.userId)
    }
}
