/*
 * Immutable group snapshot holding name, notice, owner, member list, and boolean flags for roles,
 * permissions and join settings.
 */
package cn.valnemex.app.data

data class ChatGroupInfo(
    val name: String,
    val memberCount: Int,
    val ownerId: Int,
    val notice: String,
    val isOwner: Boolean,
    val isAdmin: Boolean,
    val canManage: Boolean,
    val canRename: Boolean,
    val canSetAdmin: Boolean,
    val joinConfirm: Boolean,
    val allowAllEditName: Boolean,
    val members: List<ChatMember>,
)
