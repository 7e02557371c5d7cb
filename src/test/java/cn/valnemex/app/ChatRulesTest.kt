/*
 * Checks chat rules directly against StubServer's Api, switching Session.token between users to
 * act as owner, admin or plain member. It covers group roles, contact order, unread counts,
 * burn-after-reading timing and recall. Group actions go through GroupActionRequest, and their
 * failures are compared by exception message.
 */
package cn.valnemex.app

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.ui.GroupActionRequest
import cn.valnemex.app.ui.burnLabel
import cn.valnemex.app.ui.chatMsgText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @Before fun setUp() = signIn("zhangsan")
    private fun token(u: String) = Api.login(u, "123456").first
    /**
     * Runs f, requires it to throw, and compares the thrown message with msg.
     */
    private fun fails(msg: String, f: () -> Unit) = assertEquals(msg, assertThrows(Exception::class.java, f).message)

    @Test fun groupActionsFollowTheCallersRole() {
        // The created contact carries the group's id negated, so the minus sign recovers the group
        // id that the other calls take.
        val gid = -Api.chatGroupCreate(Session.token, "", listOf(2, 3, 4))!!.id
        // self defaults to 1, the id these calls use for zhangsan, the group's creator.
        fun act(a: String, self: Int = 1) = GroupActionRequest(a, gid, self).run()
        // As the assertions below confirm, 2 and 3 become admins, then "admin:3:yes" leaves 3
        // without admin rights, and 4 is removed. The members end as 1, 2 and 3, with 2 the only
        // admin.
        act("admin:2:true"); act("admin:3:true"); act("admin:3:yes"); act("remove:4")
        val info = Api.chatGroupInfo(Session.token, gid)
        assertEquals(listOf(1, 2, 3), info.members.map { it.id })
        assertEquals(listOf(2), info.members.filter { it.isAdmin }.map { it.id })
        fails("该用户不在群中") { act("remove:x") }
        fails("群主不能退群，请解散群聊") { act("leave") }
        Session.token = token("wangwu")
        val w = Api.chatGroupInfo(Session.token, gid)
        // wangwu is a plain member, so all three rights are false.
        assertEquals(listOf(false, false, false), listOf(w.canManage, w.canRename, w.canSetAdmin))
        fails("只有群主或管理员可以移出成员") { act("remove:2", 3) }
        fails("只有群主可以解散群聊") { act("dissolve", 3) }
        Session.token = token("lisi")
        val l = Api.chatGroupInfo(Session.token, gid)
        // lisi, as an admin, may manage and rename, but only the owner may set admins.
        assertEquals(listOf(true, true, false), listOf(l.canManage, l.canRename, l.canSetAdmin))
        fails("只有群主可以设置管理员") { act("admin:3:true", 2) }
        act("leave", 2)
        // Once lisi has left, the group info call fails for them.
        fails("你不在该群中") { Api.chatGroupInfo(Session.token, gid) }
        Session.token = token("zhangsan")
        act("dissolve")
        assertEquals(emptyList<String>(), Api.chatContacts(Session.token).filter { it.isGroup }.map { it.name })
    }

    @Test fun contactsAreNewestFirstThenByName() {
        Api.chatGroupCreate(Session.token, "甲组", listOf(2))
        // The 5 ms pause gives the two sends different times, so 赵六 sorts as the newest ahead of
        // 王五, and contacts without messages come after them.
        Api.chatSend(Session.token, 3, "a"); Thread.sleep(5); Api.chatSend(Session.token, 4, "b")
        assertEquals(listOf("赵六", "王五", "李四", "甲组"), Api.chatContacts(Session.token).map { it.name })
        // The one message zhangsan sent to zhaoliu counts as one unread on zhaoliu's side.
        assertEquals(1, Api.chatContacts(token("zhaoliu")).first { it.name == "张三" }.unread)
    }

    @Test fun burntMessagesGoAfterTheirTimeOnceReadAndRecalledShowAsSuch() {
        val lisi = token("lisi")
        Api.chatSend(lisi, 1, "阅后", burnSeconds = 1); Api.chatSend(lisi, 1, "撤回我")
        val id = Api.chatMessages(lisi, 1).last().id
        Api.chatRecall(lisi, id)
        fails("只能撤回自己的消息") { Api.chatRecall(Session.token, id) }
        val m = Api.chatMessages(Session.token, 2)
        assertEquals(listOf("阅后即焚 1秒", "李四 撤回了一条消息"), listOf(burnLabel(m[0], 0), chatMsgText(m[1])))
        assertEquals("你撤回了一条消息", chatMsgText(Api.chatMessages(lisi, 1)[1]))
        // More than a second has passed, yet the burn message is still there, because its clock
        // has not started while the message is unread.
        Thread.sleep(1100)
        assertEquals(2, Api.chatMessages(Session.token, 2).size)
        Api.chatRead(Session.token, 2)
        // Marking the chat as read started the 1 second count, so the label now reads as time
        // left.
        assertEquals("1秒后焚毁", burnLabel(Api.chatMessages(Session.token, 2)[0], System.currentTimeMillis()))
        Thread.sleep(1100)
        // After expiry only the recalled message remains, in both the sender's view and the
        // reader's view.
        assertEquals(listOf(id), Api.chatMessages(Session.token, 2).map { it.id })
        assertEquals(listOf(id), Api.chatMessages(lisi, 1).map { it.id })
    }
}
