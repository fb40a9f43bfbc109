/*
 * Test helpers: a WebView shadow that records every script passed to evaluateJavascript, plus a
 * way to reach that shadow from MainActivity, a main-looper idle and a fake WebResourceRequest.
 */
package com.dramevio.app

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps only the last script handed to the page; this keeps them all. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    /**
     * Kept in call order; tests clear the list to count only later scripts.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Passes the call on, so Robolectric's own record of the last script stays current too.
        super.evaluateJavascript(script, callback)
    }
}

/** What MainActivity's WebView was handed, as recorded by [RecordingWebView]. */
val MainActivity.page: RecordingWebView
    get() = Shadow.extract(webView)

/**
 * Runs everything queued on the main looper, such as posted callbacks.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** A request as the WebView hands it to its client. */
fun request(url: String, forMainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = forMainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
