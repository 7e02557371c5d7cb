/*
 * Copies each recorder level it receives into the engine's state, so the UI level tracks the input
 * live.
 */
package cn.valnemex.app.assistant

import kotlinx.coroutines.flow.update

internal class AssistantLevelListener(private val engine: AssistantEngine) : (Int) -> Unit {
    override fun invoke(lvl: Int) {
        engine._state.update { it.copy(level = lvl) }
    }
}
