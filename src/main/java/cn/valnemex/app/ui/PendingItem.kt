/*
 * Sealed interface, so its implementations are a closed set, each exposing a string key.
 */
package cn.valnemex.app.ui

internal sealed interface PendingItem {
    val key: String
}
