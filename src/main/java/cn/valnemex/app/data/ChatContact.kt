/*
 * Immutable person-or-group chat entry with unread count and last message; ownerId and notice may
 * be omitted.
 */
package cn.valnemex.app.data

data class ChatContact(
    val id: Int,
    val name: String,
    val title: String,
    val isGroup: Boolean,
    val memberCount: Int,
    val unread: Int,
    val lastBody: String,
    val lastKind: String,
    val lastAt: Long,
    val ownerId: Int = 0,
    val notice: String = "",
)
