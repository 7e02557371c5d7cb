package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Creates a blank draft card that takes the next sequence id. */
private fun newCard(seqState: MutableState<Long>): WorkCardDraft {
    var seq by seqState
    seq += 1
    return WorkCardDraft(id = seq, date = todayStr(), start = "08:00", end = "17:30")
}

/** 语音结果填入：优先合并到一张尚未语音填入的空白草稿卡，否则新增一张；不自动提交。 */
internal fun fillCard(
    cards: SnapshotStateList<WorkCardDraft>,
    seqState: MutableState<Long>,
    voiceParseState: MutableState<WorkVoiceParse?>,
    toastState: MutableState<String>,
    p: WorkVoiceParse,
) {
    var voiceParse by voiceParseState
    var toast by toastState
    // Picks the first card not yet filled by voice, whatever the user has typed into it, so manual
    // edits on that card are overwritten; already-filled cards are never touched.
    val idx = cards.indexOfFirst { !it.voiceFilled }
    if (idx >= 0) {
        val c = cards[idx]
        // Times keep the text after the first space, cut to five characters: "x 08:30:00" becomes
        // "08:30". Without a space the whole string is cut instead.
        cards[idx] = c.copy(
            date = p.date,
            start = p.start.substringAfter(' ').take(5),
            end = p.end.substringAfter(' ').take(5),
            shift = p.shift,
            rest = p.rest.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
            official = p.official.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
            extra = p.extra.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5), it.reason) },
            voiceFilled = true,
        )
    } else {
        // The new card gets its id from the sequence counter before the parsed fields are applied.
        cards.add(
            newCard(seqState).copy(
                date = p.date,
                start = p.start.substringAfter(' ').take(5),
                end = p.end.substringAfter(' ').take(5),
                shift = p.shift,
                rest = p.rest.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
                official = p.official.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
                extra = p.extra.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5), it.reason) },
                voiceFilled = true,
            ),
        )
    }
    // Clears the pending parse once it has been placed on a card.
    voiceParse = null
    toast = "已按语音填入草稿，请核对时间与班型后提交"
}
