package io.welnovel.app

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the bridge evaluates in the WebView, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  /**
   * WebPage reads and clears this list after every main-looper step.
   */
  val scripts = mutableListOf<String>()

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += script
    // Calling super keeps ShadowWebView's own record of the last script.
    super.evaluateJavascript(script, callback)
  }
}
