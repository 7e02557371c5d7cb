/*
 * Holds one string from put until the next take; a later put overwrites unread text.
 */
package cn.valnemex.app.ui

/** 语音识别文本的一次性传递; take() 取出后即清空. */
internal object VoiceFillBus {
    private var text: String = ""
    fun put(t: String) { text = t }
    /**
     * Blank text yields null, but the field is still cleared.
     */
    fun take(): String? = text.takeIf { it.isNotBlank() }.also { text = "" }
}
