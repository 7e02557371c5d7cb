/*
 * Maps an action string to a single group API call that uses the session token. A string that
 * matches no branch makes no call.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

/** 群管理：发起按钮 → 确认对话框，统一分支 act(str) 走不同 API */
internal class GroupActionRequest(
  private val act: String,
  private val gid: Int,
  private val selfId: Int
) {
  fun run() {
    when {
      act == "dissolve" -> Api.chatGroupDissolve(Session.token, gid)
      act == "leave" -> Api.chatGroupLeave(Session.token, gid, selfId)
      act.startsWith("remove:") -> {
        // For example, "remove:42" gives uid 42. A missing or non-numeric id falls back to 0.
        val uid = act.removePrefix("remove:").toIntOrNull() ?: 0
        Api.chatGroupRemove(Session.token, gid, uid)
      }

      act.startsWith("admin:") -> {
        val parts = act.removePrefix("admin:").split(":")
        val uid = parts[0].toIntOrNull() ?: 0
        // "admin:42:true" passes assign as true. A missing or different second part passes false.
        val assign = parts.getOrNull(1) == "true"
        Api.chatGroupAdmin(Session.token, gid, uid, assign)
      }
    }
  }
}
