/*
 * Checks the push token's path from FirebaseMessaging, or from the messaging service, into saved
 * preferences and page scripts. It also checks the notification channel and the permission request
 * made at launch.
 */
package com.dramevio.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 7, 11 and 12: the push token, notifications, injectTokenToWebView. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * The same preferences file the app writes, so tests can read or seed "fcm_token".
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vdialog_prefs", Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun tokenFetchedAtLaunchIsSavedAndHandedToPage() {
        val activity = launch()
        // The token request is answered on the main thread's queue, so that queue must be idled
        // before checking.
        idleMainLooper()

        val token = prefs.getString("fcm_token", null)
        assertNotNull(token)
        val script = activity.page.scripts.last()
        assertTrue(script.contains("localStorage.setItem('fcm_token', '$token')"))
        assertTrue(script.contains("window.registerFcmToken('$token')"))
        assertTrue(script.contains("window.__pendingFcmToken = '$token'"))
    }

    @Test
    fun tokenSavedEarlierIsHandedToPageAtStart() {
        // commit() writes at once, before the activity is created.
        prefs.edit().putString("fcm_token", "earlier-token").commit()
        // Created but never idled, so no fresh token has arrived and the saved one is what reaches
        // the page.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

        activity.page.webViewClient.onPageFinished(activity.webView, "https://frontend.example")

        assertTrue(activity.page.scripts.last().contains("window.registerFcmToken('earlier-token')"))
    }

    @Test
    fun newTokenFromMessagingServiceReachesRunningActivity() {
        val activity = launch()
        idleMainLooper()

        // The quote in the token checks escaping on the broadcast path as well.
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken("new'token")
        idleMainLooper()

        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        assertEquals("new'token", prefs.getString("fcm_token", null))
        assertTrue(activity.page.scripts.last().contains("window.registerFcmToken('new\\'token')"))
    }

    @Test
    fun injectTokenToWebViewEscapesTokenAndWaitsForCreate() {
        // Built but not created: calling it before onCreate must not throw.
        Robolectric.buildActivity(MainActivity::class.java).get().injectTokenToWebView("early")
        val activity = launch()

        activity.injectTokenToWebView("a'b\\c\nd")

        // The input a'b\c, a newline, then d, reaches the page as a\'b\\cd: the quote and
        // backslash are escaped and the newline is dropped.
        assertTrue(activity.page.scripts.last().contains("window.registerFcmToken('a\\'b\\\\cd')"))
    }

    @Test
    fun notificationChannelIsCreatedAndPermissionAskedWhenNotGranted() {
        val activity = launch()

        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("dramevio_notifications")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate())
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

        // Once the permission is granted, a new launch makes no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val again = launch()
        assertNull(shadowOf(again).lastRequestedPermission)
    }
}
