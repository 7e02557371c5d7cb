/*
 * Stores name, volume, conc, onset and note, all as strings, in one immutable record.
 */
package cn.valnemex.app.ui

data class NerveBlock(
    val name: String,
    val volume: String,
    val conc: String,
    val onset: String,
    val note: String,
)
