/*
 * Fetches chat join requests from the API with the current session token.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

internal suspend fun fetchChatJoinRequests() = Api.chatJoinRequests(Session.token)
