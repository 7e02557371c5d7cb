/*
 * WebViewClient for a temporary WebView. The first navigation it sees goes to openExternal, the
 * temporary view is destroyed, and the load is cancelled.
 */
package cn.valnemex.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class OnCreateWindowClient(
  private val activity: WebShellActivity,
  private val temp: WebView,
) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    request?.url?.let { activity.openExternal(it) }
    runCatching { temp.destroy() }
    return true
  }
}
