/*
 * Exercises the 笔记 section's sub-pages (my notes, news, the reader, AI chat) through the UI, as
 * zhangsan, against a freshly seeded store. Each test opens a part with open(), types into the
 * page's only editable node through field(), and waits on texts with waitText() or gone(). The
 * reader test serves its own page from a local HttpServer. The chat test feeds an image back
 * through a shadowed content resolver and activity result.
 */
package cn.valnemex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesTest {
    private val ui = mainActivityRule()
    @get:Rule val rules = signedIn(ui)

    private fun open(part: String) {
        // More than one node shows 笔记, and the last of them is clicked to open the section before
        // choosing a part.
        ui.onAllNodesWithText("笔记").onLast().performClick()
        ui.onNodeWithText(part).performClick()
    }
    /**
     * onNode expects exactly one match, so this works only while the page shows one text field.
     */
    private fun field() = ui.onNode(hasSetTextAction())
    private fun gone(t: String) = ui.waitUntil(10_000) { !ui.has(t) }

    @Test fun notesSearchFavouriteDeleteAndAssist() {
        open("我的笔记")
        for ((t, c) in listOf("麻醉记录" to "七点接班", "查房要点" to "复查血气")) {
            ui.onNodeWithText("新建").performClick()
            ui.onNodeWithText("标题").performTextInput(t)
            ui.onNodeWithText("内容").performTextInput(c)
            ui.onNodeWithText("保存").performClick()
            ui.waitText(t)
        }
        // Searching 查房 leaves only 查房要点, so the single ☆ clicked next belongs to that note.
        field().performTextInput("查房")
        gone("麻醉记录")
        ui.onNodeWithText("☆").performClick()
        ui.waitText("★")
        field().performTextClearance()
        ui.waitText("麻醉记录")
        // Once the search is cleared, the favourites filter hides 麻醉记录 and leaves the starred 查房要点
        // as the only row, and that row is the one deleted.
        ui.onNodeWithText("只看收藏").performClick()
        gone("麻醉记录")
        ui.onNodeWithText("删除").performClick()
        ui.waitText("没有符合条件的笔记")
        ui.onNodeWithText("只看收藏").performClick()
        ui.waitText("麻醉记录")
        assertFalse(ui.has("查房要点"))
        ui.onNodeWithText("麻醉记录").performClick()
        // The summary is expected to quote the note's content, 七点接班.
        ui.onNodeWithText("AI 摘要").performClick()
        ui.waitText("摘要：七点接班", true)
    }

    @Test fun newsShowsOpensInReaderAndRefreshes() {
        open("资讯")
        val errors = "部分来源获取失败：Anesthesia Weekly：连接超时；Regional Anesthesia Digest：证书无效"
        // The seeded news sources include two that fail, and their errors are shown joined in one
        // line.
        ui.waitText(errors)
        assertFalse(ui.has("Remimazolam", true))
        ui.onAllNodesWithText("阅读原文")[0].performClick()
        ui.waitText("指南\n共识建议", true)
        // Coming back through the 资讯 tab still shows the same errors, and only 刷新 clears them.
        ui.onNodeWithText("资讯").performClick()
        ui.waitText(errors)
        ui.onNodeWithText("刷新").performClick()
        gone(errors)
        // The list is lazy, so the Remimazolam item is scrolled into composition by matcher rather
        // than looked up directly.
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Remimazolam", true))
    }

    @Test fun readerKeepsAPageAsANoteAndShowsABadUrl() {
        // Port 0 takes a free port, and the handler answers every path with a page that has a
        // title, a script and an &amp; entity.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { ex ->
            val b = "<html><head><title>测试页面</title><script>var x</script></head><body><p>第一段&amp;正文</p></body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        page.start()
        try {
            val url = "http://127.0.0.1:${page.address.port}/a"
            open("阅读器")
            field().performTextInput(url)
            ui.onNodeWithText("读取").performClick()
            ui.waitText("第一段&正文")
            ui.onNodeWithText("存为笔记").performClick()
            ui.waitText("已存为笔记")
            val n = Api.notes(Session.token).single()
            // The saved note must keep the URL and the page title, and hold the body text with the
            // script dropped and the entity decoded.
            assertEquals(listOf(url, "测试页面", "第一段&正文"), listOf(n.sourceUrl, n.sourceTitle, n.content))
            // Port 1 on loopback is where the test expects nothing to answer, which produces the
            // error text.
            field().performTextReplacement("http://127.0.0.1:1/")
            ui.onNodeWithText("读取").performClick()
            ui.waitText("无法打开该网址", true)
        } finally { page.stop(0) }
    }

    @Test fun aiChatWithImageKeepsHistoryAndClears() {
        // Seeds the server-side history with one question before the screen loads it.
        Api.aiChat(Session.token, listOf("user" to "上次的问题"))
        open("AI 对话")
        ui.waitText("上次的问题")                              // the kept history has loaded: a send now adds to it
        field().performTextInput("第一个问题")
        ui.onNodeWithText("发送").performClick()
        // The history grows to 3 here: the seeded question, its reply and the new question; the
        // next send adds a reply and 这张图呢 for 5.
        ui.waitText("收到 3 条消息", true)
        ui.onNodeWithText("图片").performClick()
        val uri = Uri.parse("content://test/pic.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(ui.activity.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        val act = shadowOf(ui.activity)
        // Answers the picker intent that the 图片 button started, returning the registered content
        // URI as the chosen image.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.waitText("已选图片")
        field().performTextInput("这张图呢")
        ui.onNodeWithText("发送").performClick()
        ui.waitText("收到 5 条消息", true)
        ui.onNodeWithContentDescription("图片").assertExists()
        // Leaving for 我的笔记 and coming back reloads the history, where the image turn shows as text
        // with a [图片] marker.
        ui.onNodeWithText("我的笔记").performClick()
        ui.onNodeWithText("AI 对话").performClick()
        ui.waitText("这张图呢 [图片]")
        assertTrue(ui.has("附图一张", true))
        ui.onNodeWithText("清空记录").performClick()
        ui.waitText("还没有对话记录")
        // Clearing has to empty the server-side history as well as the screen.
        assertTrue(Api.aiHistory(Session.token).isEmpty())
    }
}
