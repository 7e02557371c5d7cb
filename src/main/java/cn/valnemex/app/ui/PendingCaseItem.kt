/*
 * Wraps a pending case as a PendingItem keyed "c" plus its record id, distinct from work keys.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api

internal data class PendingCaseItem(val c: Api.PendingCase) : PendingItem {
    override val key: String
        get() = "c" + c.rec.id
}
