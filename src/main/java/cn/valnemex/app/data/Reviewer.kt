/*
 * Plain value holding a reviewer's numeric id, username and name.
 */
package cn.valnemex.app.data

data class Reviewer(
    val userId: Int,
    val username: String,
    val name: String,
)
