/*
 * Drives the 我的 tab of MainActivity under Robolectric, with lisi signed in and RECORD_AUDIO
 * granted before the activity starts. Each test first calls me() to reach the page, then checks
 * one of three things: that its entries open and return, that its two switches keep their state
 * across an activity recreate, or that sign-out returns to login.
 */
package cn.valnemex.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cn.valnemex.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeTest {
    private val rule = mainActivityRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The lambda runs after signIn("lisi") but before MainActivity launches, so the permission is
     * already granted when the screens first compose.
     */
    @get:Rule val rules = signedIn(rule, "lisi") { shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO) }

    /**
     * 退出登录 is the sign that the 我的 page has rendered, so callers can click its entries without
     * racing the tab switch.
     */
    private fun me() { rule.waitText("我的"); rule.onNodeWithText("我的").performClick(); rule.waitText("退出登录") }

    @Test fun profileAndEntriesOpenTheirPages() {
        me()
        rule.waitText("李四"); rule.waitText("管理员"); rule.waitText("主任医师 · lisi")
        for ((entry, title) in listOf("工作记录" to "工作记录", "我的待办" to "待办", "审核" to "审核", "排班" to "排班",
                "内线消息" to "内线消息", "工具箱" to "工具箱", "智能口译" to "工具箱")) {
            rule.onNodeWithText(entry).performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.has("‹ 返回") && rule.has(title) }
            if (entry == "智能口译") rule.onNodeWithText("口译").assertIsSelected()
            rule.onNodeWithText("‹ 返回").performClick()
            // Waiting for the 我的 page again keeps the next entry click from hitting the page being
            // left.
            rule.waitText("退出登录")
        }
    }

    @Test fun switchesKeepTheirStateAfterRestart() {
        me()
        rule.onNodeWithText("朗读回复").assertIsOn().performClick()
        rule.onNodeWithText("后台唤醒").assertIsOff().performClick()
        // Turning 后台唤醒 on must start WakeService, which the shadow application records as the next
        // started service.
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // recreate() rebuilds the activity and its composition, so the states checked afterwards
        // have to come from somewhere that outlives it.
        rule.activityRule.scenario.recreate()
        me()
        rule.onNodeWithText("朗读回复").assertIsOff()
        rule.onNodeWithText("后台唤醒").assertIsOn()
    }

    @Test fun signOutReturnsToLoginWithLastUsername() {
        me()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitText("麻醉科工作台")
        // The login screen keeps the last username filled in, while the session token is cleared
        // to an empty string.
        rule.onNodeWithText("lisi").assertExists()
        assertEquals("", Session.token)
    }
}
