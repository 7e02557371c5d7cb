package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.Session

/** 拉联系人列表。 */
internal fun loadGroupContacts(): List<ChatContact> = Api.chatContacts(Session.token)
