/*
 * Holds the signed-in user. displayName uses username when doctorName is blank.
 */
package cn.valnemex.app.data

/** 当前登录用户 */
data class UserInfo(
    val id: Int,
    val username: String,
    val doctorName: String,
    val roleName: String,
    val isAdmin: Boolean,
) {
    val displayName: String get() = doctorName.ifBlank { username }
}
