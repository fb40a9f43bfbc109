/*
 * Checks MainActivity's WebView setup, restore, JavaScript bridge, injected scripts, error pages
 * and lifecycle under Robolectric. It calls the WebView client directly and reads what the
 * recording shadow kept. Network state is faked through the ConnectivityManager shadow, and error
 * handling is observed through the last loadDataWithBaseURL call.
 */
package com.dramevio.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Bundle
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 1, 3, 4, 5 and 10: launch, page finished, load errors, the `Android` bridge, lifecycle. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val launcherIntent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.dramevio.app")

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()

    private fun MainActivity.setNetwork(connected: Boolean, vararg capabilities: Int) {
        val cm = getSystemService(ConnectivityManager::class.java)
        // With no active network info the device has no connection at all, and no capabilities are
        // set.
        if (!connected) return shadowOf(cm).setActiveNetworkInfo(null)
        val caps = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        // The capabilities go on the current active network, so only the listed ones count.
        // online() adds INTERNET and VALIDATED, while INTERNET alone means internet that was never
        // validated.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun MainActivity.online() = setNetwork(true, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
        override fun getDescription() = description
    }

    /** The page that the WebView shows after [fail] reports an error. */
    private fun MainActivity.pageAfter(fail: (WebViewClient) -> Unit): String? {
        // Loading empty data first resets the recorded call, so a page from an earlier call is not
        // taken for one shown by this failure. If the client loads nothing, data stays empty and
        // becomes null.
        webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        fail(page.webViewClient)
        return page.lastLoadDataWithBaseURL.data.ifEmpty { null }
    }

    private fun MainActivity.pageAfterMainFrameError(description: String) =
        pageAfter { it.onReceivedError(webView, request("https://frontend.example"), error(description)) }

    @Test
    fun launchSetsUpWebViewAndLoadsFrontend() {
        val activity = launch().get()
        val settings = activity.webView.settings

        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        // Only the suffix is fixed; what precedes it is not checked.
        assertTrue(settings.userAgentString.endsWith(" DramevioApp/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(activity.page.getJavascriptInterface("Android") is WebAppInterface)
        assertEquals("https://frontend.example", activity.page.lastLoadedUrl)
    }

    @Test
    fun restoredWebViewIsNotReloaded() {
        val controller = launch()
        // A history entry deeper than the frontend root lets the test tell a restore apart from a
        // fresh load of the root.
        controller.get().page.pushEntryToHistory("https://frontend.example/chat")
        val state = Bundle()
        controller.saveInstanceState(state)

        // setup(state) hands the saved bundle to onCreate and onRestoreInstanceState. The last
        // loaded URL must stay the saved chat entry rather than the root.
        val restored = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup(state).get()

        assertEquals("https://frontend.example/chat", restored.page.lastLoadedUrl)
    }

    @Test
    fun bridgeAnswersFromConnectivityAndOpensNetworkSettings() {
        val activity = launch().get()
        val bridge = activity.page.getJavascriptInterface("Android") as WebAppInterface

        activity.online()
        assertFalse(bridge.isDeviceOffline())
        // INTERNET without VALIDATED counts as offline, as does having no active network.
        activity.setNetwork(true, NET_CAPABILITY_INTERNET)
        assertTrue(bridge.isDeviceOffline())
        activity.setNetwork(false)
        assertTrue(bridge.isDeviceOffline())

        bridge.openNetworkSettings()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun pageFinishedInjectsBridgeScriptAndToken() {
        val activity = launch().get()
        // Lets the posted token answer arrive and be saved, so it can be read back here.
        idleMainLooper()
        val token = activity.getSharedPreferences("vdialog_prefs", 0).getString("fcm_token", null)
        // Drops the scripts injected at launch, so the destructuring below sees only this
        // onPageFinished's scripts: the bridge first, the token second.
        activity.page.scripts.clear()

        activity.page.webViewClient.onPageFinished(activity.webView, "https://frontend.example")

        val (bridge, tokenScript) = activity.page.scripts
        assertTrue(bridge.contains("window.setApiUrl('https://frontend.example/api')"))
        assertTrue(bridge.contains("window.setWsUrl('wss://frontend.example/ws')"))
        assertTrue(bridge.contains("window.__vdialogOfflineInstalled = true"))
        assertTrue(tokenScript.contains("window.registerFcmToken('$token')"))
    }

    @Test
    fun mainFrameErrorShowsOfflinePageOrErrorPage() {
        val activity = launch().get()

        activity.online()
        // Online with a generic error, the error page shows the description and a button that
        // replaces the location with the frontend URL.
        val errorPage = activity.pageAfterMainFrameError("net::ERR_NAME")!!
        assertTrue(errorPage.contains("<p>net::ERR_NAME</p>"))
        assertTrue(errorPage.contains("<button onclick=\"location.replace('https://frontend.example')\">Обновить</button>"))
        // Still online, but a disconnection description picks the offline page instead.
        val offlinePage = activity.pageAfterMainFrameError("net::ERR_INTERNET_DISCONNECTED")!!
        assertTrue(offlinePage.contains("Подключитесь к сети"))
        assertTrue(offlinePage.contains("onclick=\"location.replace('https://frontend.example')\">Повторить"))

        activity.setNetwork(true, NET_CAPABILITY_INTERNET)
        // With internet that is not validated, even a generic error gets the offline page.
        assertTrue(activity.pageAfterMainFrameError("net::ERR_NAME")!!.contains("Подключитесь к сети"))
    }

    @Test
    fun subresourceErrorChangesNothing() {
        val activity = launch().get()
        activity.setNetwork(false)

        // Offline and an image fails to load: a non-main-frame error must leave the reset load
        // untouched, so null comes back.
        val shown = activity.pageAfter {
            it.onReceivedError(
                activity.webView, request("https://frontend.example/a.png", forMainFrame = false), error("net::ERR_FAILED")
            )
        }

        assertNull(shown)
    }

    @Suppress("DEPRECATION")
    @Test
    fun olderCallbackShowsOfflinePageForLookupConnectAndTimeout() {
        val activity = launch().get()
        activity.online()

        // The older int-code callback shows the offline page for these three codes even while
        // online. Other codes, such as ERR_BAD_URL, show nothing.
        for (code in listOf(WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT)) {
            val shown = activity.pageAfter { it.onReceivedError(activity.webView, code, "failed", "https://frontend.example") }
            assertTrue(shown!!.contains("Подключитесь к сети"))
        }
        assertNull(activity.pageAfter { it.onReceivedError(activity.webView, WebViewClient.ERROR_BAD_URL, "bad", "x") })
    }

    @Test
    fun lifecyclePausesResumesAndDestroysWebViewAndReceiver() {
        val controller = launch()
        val page = controller.get().page
        // setup() already resumed the activity, so the WebView's onResume must have run.
        assertTrue(page.wasOnResumeCalled())

        controller.pause().stop()
        assertTrue(page.wasOnPauseCalled())

        controller.destroy()
        assertTrue(page.wasDestroyCalled())
        // After destroy, no registered receiver may still listen for the token broadcast.
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        assertTrue(receivers.none { it.intentFilter.hasAction("com.dramevio.app.FCM_TOKEN_REFRESHED") })
    }
}
