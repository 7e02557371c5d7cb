/*
 * Wraps pending work as a PendingItem keyed "w" plus its record id, distinct from case keys.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api

internal data class PendingWorkItem(val w: Api.PendingWork) : PendingItem {
    override val key: String
        get() = "w" + w.rec.id
}
