/*
 * Launches whatever activity the manifest marks as launcher and plays the WebView's part by
 * calling its client's page callbacks by hand. It then prints what the app set up, and asserts
 * nothing.
 */
package com.dramevio.app

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/**
 * Starts the app the way the launcher does, under Robolectric (README: `mvn test -Dtest=Launcher`):
 * the manifest's MAIN/LAUNCHER activity is resolved and started, the WebView's part is played by
 * finishing the page that the app loaded, and what the app did is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs work posted to the main thread, such as the token answer from FirebaseMessaging,
        // before the page is read.
        idleMainLooper()

        val webView = activity.findViewById<WebView>(R.id.webView)
        val page = Shadow.extract<RecordingWebView>(webView)
        val url = page.lastLoadedUrl
        // No real page loads here, so the start and finish callbacks are given the URL the app
        // asked to load.
        page.webViewClient.onPageStarted(webView, url, null)
        page.webViewClient.onPageFinished(webView, url)
        idleMainLooper()

        println("Started: ${activity.javaClass.name} (${intent.action}, ${intent.categories})")
        println("URL loaded: $url")
        println("User agent: ${webView.settings.userAgentString}")
        println("JavaScript interface Android: ${page.getJavascriptInterface("Android")?.javaClass?.name}")
        page.scripts.forEachIndexed { i, script -> println("--- script ${i + 1} handed to the page ---\n$script") }
    }
}
