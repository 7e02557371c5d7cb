/*
 * Each call flips one contact's membership in a shared set of picked ids, so repeated taps
 * alternate between selected and unselected.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatContact

internal class GroupSettingsPickToggle(
    private val contact: ChatContact,
    private val picked: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // Set minus and plus build a new set rather than mutating the old one. For example, {3, 5}
        // with id 5 becomes {3}, and then {3, 5} again.
        picked.value = if (picked.value.contains(contact.id)) picked.value - contact.id else picked.value + contact.id
    }
}
