/*
 * Robolectric tests for WebShellActivity, opened through the launcher entry that the package
 * manager lists under the portal label. The lazy activity is launched the first time a test
 * touches it. web reads the WebView as the first child of the content view, so every test goes
 * through that launch. The tests check three things: the first URL loaded, that a new-window
 * request from the page ends in an ACTION_VIEW intent, and that the LocalWake JavaScript bridge
 * refuses to start without microphone permission and, once it has it, calls back into the page.
 */
package cn.valnemex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WebShellActivityTest {
    @Before fun setUp() = StubServer.reset()

    /** Started the way a launcher starts it: the package manager's launcher entry labelled 麻醉科门户. */
    private val activity by lazy {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single throws unless exactly one launcher activity carries this label, so a duplicate or
        // renamed entry fails every test here.
        val entry = app.packageManager.queryIntentActivities(launcher, 0).single { it.loadLabel(app.packageManager) == "麻醉科门户" }
        var started: Activity? = null
        // onActivity runs the block on the launched instance before launch returns, so started is
        // set by the cast below; an activity of another class there throws ClassCastException.
        ActivityScenario.launch<Activity>(Intent(launcher).setClassName(app, entry.activityInfo.name)).onActivity { started = it }
        started as WebShellActivity
    }
    private val web get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun loadsPortal() {
        assertEquals(StubServer.base, shadowOf(web).lastLoadedUrl)
    }

    @Test fun newWindowOpensOutside() {
        // onCreateWindow expects a Message whose obj is a WebViewTransport; the client puts the
        // new WebView into it, and that WebView is read back below as temp.
        val msg = Message.obtain(Handler(Looper.getMainLooper()))
        msg.obj = web.WebViewTransport()
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, msg))
        val temp = (msg.obj as WebView.WebViewTransport).webView
        val url = Uri.parse("https://example.org/doc")
        val req = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the new window's client handled the navigation itself instead of loading it;
        // the intent it started is then taken from the shadow's queue of started activities.
        assertTrue(shadowOf(temp).webViewClient.shouldOverrideUrlLoading(temp, req))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.data)
    }

    @Test fun localWakeReportsHitToPage() {
        val bridge = shadowOf(web).getJavascriptInterface("LocalWake") as WebShellActivity.LocalWakeBridge
        // Before RECORD_AUDIO is granted, start() must report false.
        assertFalse(bridge.start())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Samples alternate between +8000 and -8000, so every buffer read has a peak and
                // an RMS of 8000, loud enough to count as voice.
                for (i in 0 until n) a[off + i] = if (i % 2 == 0) 8000 else -8000
                return n
            }
        })
        assertTrue(bridge.start())
        val until = System.currentTimeMillis() + 10_000
        // The report arrives asynchronously, so the loop waits up to 10 seconds and idles the main
        // looper every 20 ms so that posted evaluateJavascript calls can run.
        while (shadowOf(web).lastEvaluatedJavascript == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The script checks that window.onLocalWake exists before calling it, so a page without
        // that handler gets no error.
        assertEquals("window.onLocalWake && window.onLocalWake()", shadowOf(web).lastEvaluatedJavascript)
    }
}
