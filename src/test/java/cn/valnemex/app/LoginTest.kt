/*
 * Tests the login screen against a clean StubServer. It covers a good sign-in reaching the main
 * shell and filling Session, the messages for empty fields and for a wrong password, and a drawing
 * of the first screen saved as a PNG. The rule chain resets the server before the activity rule
 * starts, so each test begins signed out.
 */
package cn.valnemex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valnemex.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    private val compose = mainActivityRule()
    /**
     * The reset runs before base is returned, so it happens ahead of the activity launch.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ -> StubServer.reset(); base }.around(compose)

    private fun signIn(user: String, password: String) {
        compose.onNodeWithText("用户名").performTextInput(user)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }

    @Test fun signsInToTheMainShell() {
        signIn("zhangsan", "123456")
        compose.waitText("工作台")
        compose.onNodeWithText("我的").performClick()
        // Session keeps the username that was typed and the display name that the server returned.
        assertEquals("zhangsan", Session.lastUsername)
        assertEquals("张三", Session.user?.displayName)
    }

    @Test fun wrongPasswordAndEmptyFieldsShowTheirMessages() {
        // Pressing login with both fields empty shows the prompt to fill them in.
        compose.onNodeWithText("登录").performClick()
        compose.waitText("请输入用户名和密码")
        signIn("zhangsan", "nope")
        compose.waitText("用户名或密码错误")
        // A failed login leaves the token empty.
        assertEquals("", Session.token)
    }

    /** The README's start command runs this: the first screen, drawn to target/screenshots/login.png. */
    @Test fun startsOnLoginScreen() {
        compose.waitText("麻醉科工作台")
        // Takes the Android view behind the Compose root, so it can be drawn into a bitmap of the
        // same size.
        val view = (compose.onRoot().fetchSemanticsNode().root as ViewRootForTest).view
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing waits until the UI is idle, so the bitmap holds a settled frame.
        compose.runOnIdle { view.draw(Canvas(bmp)) }
        File("target/screenshots/login.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val res = compose.activity.resources
        // Checks that the launcher icon and the file_paths XML resource exist under those names.
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("file_paths", res.getResourceEntryName(R.xml.file_paths))
    }
}
