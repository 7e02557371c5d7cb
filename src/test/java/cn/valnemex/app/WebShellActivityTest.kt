package cn.valnemex.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WebShellActivityTest {
    @Before fun setUp() = StubServer.reset()

    private val activity by lazy { Robolectric.buildActivity(WebShellActivity::class.java).setup().get() }
    private val web get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun loadsPortal() {
        assertEquals(StubServer.base, shadowOf(web).lastLoadedUrl)
    }

    @Test fun newWindowOpensOutside() {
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
        assertTrue(shadowOf(temp).webViewClient.shouldOverrideUrlLoading(temp, req))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.data)
    }

    @Test fun localWakeReportsHitToPage() {
        val bridge = shadowOf(web).getJavascriptInterface("LocalWake") as WebShellActivity.LocalWakeBridge
        assertFalse(bridge.start())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in 0 until n) a[off + i] = if (i % 2 == 0) 8000 else -8000
                return n
            }
        })
        assertTrue(bridge.start())
        val until = System.currentTimeMillis() + 10_000
        while (shadowOf(web).lastEvaluatedJavascript == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("window.onLocalWake && window.onLocalWake()", shadowOf(web).lastEvaluatedJavascript)
    }
}
