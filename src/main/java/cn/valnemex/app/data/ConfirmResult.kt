/*
 * Immutable outcome holding success and cancellation flags plus detail text.
 */
package cn.valnemex.app.data

data class ConfirmResult(val ok: Boolean, val cancelled: Boolean, val detail: String)
