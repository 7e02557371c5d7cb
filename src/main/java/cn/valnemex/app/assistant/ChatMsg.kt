/*
 * Chat entry of role and text, stamped with current epoch milliseconds by default.
 */
package cn.valnemex.app.assistant

data class ChatMsg(val role: String, val text: String, val at: Long = System.currentTimeMillis())
