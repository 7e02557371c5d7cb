/*
 * Shows the web portal in a WebView and lets page script drive offline wake listening through a
 * window.LocalWake bridge. Bridge calls arrive off the main thread, so each one runs on the UI
 * thread while the caller waits. Wake hits and errors go back to the page as JavaScript callbacks.
 * Windows the page opens are given to a temporary WebView with its own client.
 */
package cn.valnemex.app

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import cn.valnemex.app.data.Api
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** 网页门户外壳：WebView 打开门户，新窗口交给外部浏览器，页面脚本可用本地离线唤醒（KwsWake）。 */
class WebShellActivity : ComponentActivity() {

  private lateinit var webView: WebView
  private val kws by lazy { KwsWake(this) }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.setSupportMultipleWindows(true)
    webView.settings.javaScriptCanOpenWindowsAutomatically = true
    webView.webViewClient = WebViewClient()
    webView.webChromeClient = object : WebChromeClient() {
      // 新窗口：交给临时 WebView，由 OnCreateWindowClient 截下第一次跳转并在应用外打开
      override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val temp = WebView(this@WebShellActivity)
        temp.webViewClient = OnCreateWindowClient(this@WebShellActivity, temp)
        (resultMsg.obj as WebView.WebViewTransport).webView = temp
        resultMsg.sendToTarget()
        return true
      }
    }
    webView.addJavascriptInterface(LocalWakeBridge(), "LocalWake")
    setContentView(webView)
    webView.loadUrl(Api.BASE)
  }

  override fun onDestroy() {
    kws.release()
    webView.destroy()
    super.onDestroy()
  }

  fun openExternal(uri: Uri) {
    // Wrapped so that a link with no app to handle it does not crash the activity.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
  }

  /** 无麦克风权限时返回 false；命中后通知页面 window.onLocalWake()。 */
  fun startLocalWakeInternal(): Boolean = kws.start(
    onHit = { runOnUiThread { toPage("window.onLocalWake && window.onLocalWake()") } },
    onFail = { msg -> runOnUiThread { toPage("window.onLocalWakeError && window.onLocalWakeError(${JSONObject.quote(msg)})") } },
  )

  fun stopLocalWakeInternal() = kws.stop()

  /** 开始一条指令：丢掉此前的监听，重新开始听。 */
  fun beginCommandInternal(): Boolean {
    // Stopping first ends any earlier listening before start runs again.
    kws.stop()
    return startLocalWakeInternal()
  }

  private fun toPage(js: String) {
    // Hit and error callbacks are posted to the UI thread and may arrive after destruction, so
    // this check keeps them away from a destroyed WebView.
    if (!isDestroyed) webView.evaluateJavascript(js, null)
  }

  /** 页面脚本的接口（window.LocalWake）：在界面线程上执行 LocalWake* 并返回其结果。 */
  inner class LocalWakeBridge {
    /**
     * BooleanRef carries the result out of the UI-thread block. If that block has not run within
     * onUi's wait, the page receives false, which is the ref's initial value.
     */
    @JavascriptInterface fun start(): Boolean = Ref.BooleanRef().also { onUi(LocalWakeStart(it, this@WebShellActivity)::invoke) }.element
    @JavascriptInterface fun stop() = onUi(LocalWakeStop(this@WebShellActivity)::invoke)
    @JavascriptInterface fun beginCommand(): Boolean = Ref.BooleanRef().also { onUi(LocalWakeBeginCommand(it, this@WebShellActivity)::invoke) }.element
    @JavascriptInterface fun endCommand() = onUi(LocalWakeEndCommand(this@WebShellActivity)::invoke)

    private fun onUi(block: () -> Unit) {
      // When the caller is already on the main thread, the block runs inline and no latch is used.
      if (Looper.myLooper() == Looper.getMainLooper()) return block()
      val done = CountDownLatch(1)
      // The finally clause counts down even when the block throws, so the waiting bridge thread is
      // released at once.
      runOnUiThread { try { block() } finally { done.countDown() } }
      // The wait ends after 3 seconds whether or not the block is done, and the block may still
      // run later.
      done.await(3, TimeUnit.SECONDS)
    }
  }
}
