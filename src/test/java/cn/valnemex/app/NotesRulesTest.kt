/*
 * Calls Api directly against a freshly seeded store signed in as zhangsan, checking note search,
 * the order of news items and how chat history is sent.
 */
package cn.valnemex.app

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesRulesTest {
    @Before fun setUp() = signIn()

    @Test fun notesSearchTextIsEncoded() {
        Api.noteCreate(Session.token, "A&B #1 麻醉", "x")
        Api.noteCreate(Session.token, "A 其他", "y")
        // The query carries &, # and spaces at both ends, and only the note titled "A&B #1 麻醉" may
        // come back.
        assertEquals(listOf("A&B #1 麻醉"), Api.notes(Session.token, " A&B #1 ").map { it.title })
    }

    @Test fun newsKeepsChineseFirst() {
        // The refreshed news list must keep its two zh items ahead of its two en items.
        assertEquals(listOf("zh", "zh", "en", "en"), Api.newsRefresh(Session.token).items.map { it.lang })
    }

    @Test fun aiChatSendsTheLastTenNonBlankTurnsCut() {
        // Eleven turns in all: nine user questions, an assistant turn that is only a space, and a
        // 5000-character system turn.
        val h = (1..9).map { "user" to "问$it" } + ("assistant" to " ") + ("system" to "x".repeat(5000))
        val reply = Api.aiChat(Session.token, h)
        assertTrue(reply, reply.contains("收到 9 条消息，最后一条 4000 字") && reply.contains("「问9」"))
    }
}
