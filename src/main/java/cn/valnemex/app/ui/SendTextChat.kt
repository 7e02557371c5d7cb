package cn.valnemex.app.ui

import androidx.compose.runtime.MutableIntState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatMsg
import cn.valnemex.app.data.Session

/** 发纯文本。quote null → quoteId 0(普通消息)。 */
internal fun sendTextChat(peer: ChatContact, text: String, q: ChatMsg?, burn: MutableIntState) {
    // Burn seconds are read from state at call time, so a later reset won't affect this send.
    Api.chatSend(Session.token, peer.id, text, quoteId = q?.id ?: 0,
        burnSeconds = getBurn(burn))
}
