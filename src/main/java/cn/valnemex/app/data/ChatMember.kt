/*
 * Immutable chat member record with identity, display names and owner/admin flags.
 */
package cn.valnemex.app.data

data class ChatMember(val id: Int, val name: String, val username: String, val title: String, val isOwner: Boolean, val isAdmin: Boolean)
