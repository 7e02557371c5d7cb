package cn.valnemex.app.ui

import androidx.compose.runtime.MutableIntState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatMsg
import cn.valnemex.app.data.Session

/** 发纯文本。quote null → quotedId 0(普通消息)。 */
private fun sendTextChat(peer: ChatContact, text: String, q: ChatMsg?, burn: MutableIntState) {
    // Burn hours are read from state at call time, so a later reset won't affect this send.
    Api.chatSend(Session.token, peer.id, text, quotedId = q?.id ?: 0,
        burnHours = getBurn(burn))
}
