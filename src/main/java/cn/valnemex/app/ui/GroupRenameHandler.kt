/*
 * Builds a rename input callback that keeps only the first 30 characters.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState

internal fun groupRenameHandler(renameText: MutableState<String>): (String) -> Unit = { renameText.setRenameText(it.take(30)) }
