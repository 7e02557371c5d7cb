/*
 * Immutable join request tied to a group by groupId, with inviter.
 */
package cn.valnemex.app.data

data class ChatJoinRequest(
    val id: Int,
    val groupId: Int,
    val name: String,
    val inviter: String,
)
