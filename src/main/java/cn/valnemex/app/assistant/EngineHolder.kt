/*
 * Lazily builds one AssistantEngine from the application context with double-checked locking;
 * release() disposes it, ignoring errors, so the next get() builds a new one.
 */
package cn.valnemex.app.assistant

import android.content.Context

/** 进程级共享引擎。 */
object EngineHolder {
    @Volatile private var shared: AssistantEngine? = null

    fun get(context: Context): AssistantEngine =
        shared ?: synchronized(this) {
            shared ?: AssistantEngine(context.applicationContext).also { shared = it }
        }

    fun release() {
        synchronized(this) { runCatching { shared?.dispose() }; shared = null }
    }
}
