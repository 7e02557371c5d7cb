/*
 * Bundles a name, a perKg rate, an integer cap and a rule string into one record.
 */
package cn.valnemex.app.ui

internal data class LocalValnemex(
    val name: String,
    val perKg: Double,
    val cap: Int,
    val rule: String,
)
