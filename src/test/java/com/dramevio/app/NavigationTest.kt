/*
 * Checks how MainActivity routes links, hands deep links to the page, goes back and runs file
 * uploads. It calls the WebView and chrome clients directly, then reads the recorded scripts and
 * the activities the shadow saw started. Params imitates the page's file input, and Answers
 * collects what comes back.
 */
package com.dramevio.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 6, 8 and 9: link routing, file upload, deep links, back. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("dramevio://chat/1?q='a\\b"))
    /**
     * Each quote becomes \' and each backslash \\, so q='a\b reaches the page as q=\'a\\b inside
     * the single-quoted argument.
     */
    private val escapedDeepLink = "window.handleDeepLink('dramevio://chat/1?q=\\'a\\\\b')"

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** What the page's file input hands to onShowFileChooser. */
    private class Params(private val mode: Int, private vararg val accept: String) : FileChooserParams() {
        // Built once per instance, so createIntent always returns this same object, which
        // filterEquals compares against.
        val ownIntent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = ownIntent
    }

    /** Answers of the page's file input: each value handed back, in order. */
    private class Answers : ValueCallback<Array<Uri>> {
        /**
         * Null answers are kept too, since a cancelled or replaced chooser answers null.
         */
        val values = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) {
            values += value
        }
    }

    private fun MainActivity.chooseFiles(params: Params, answers: Answers = Answers()): Intent {
        // true means the activity took over the chooser; the intent it started for a result is
        // returned.
        assertTrue(page.webChromeClient.onShowFileChooser(webView, answers, params))
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    @Test
    fun deepLinkAtLaunchReachesPageThroughManifest() {
        val resolved = app.packageManager.resolveActivity(deepLink, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, resolved.name)
        // singleTask lets a deep link that arrives while the app runs reach the existing instance
        // through onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, resolved.launchMode)

        val activity = Robolectric.buildActivity(MainActivity::class.java, deepLink).setup().get()
        val client = activity.page.webViewClient
        fun deepLinksHanded() = activity.page.scripts.count { it.contains(escapedDeepLink) }
        assertEquals(0, deepLinksHanded())

        // about:blank is not the frontend, so nothing is handed yet.
        client.onPageFinished(activity.webView, "about:blank")
        assertEquals(0, deepLinksHanded())
        client.onPageFinished(activity.webView, "https://frontend.example/")
        // A second finish of the frontend must not repeat the deep link; it is handed exactly
        // once.
        client.onPageFinished(activity.webView, "https://frontend.example/")
        assertEquals(1, deepLinksHanded())
    }

    @Test
    fun deepLinkWhileRunningReachesPageThroughOnNewIntent() {
        val controller = launch()

        controller.newIntent(deepLink)

        assertTrue(controller.get().page.scripts.last().contains(escapedDeepLink))
        // The activity also adopts the new intent as its own.
        assertSame(deepLink, controller.get().intent)
    }

    @Test
    fun linksRouteToPageWebViewOrOtherApps() {
        val activity = launch().get()
        val client = activity.page.webViewClient
        fun route(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
        // Clears whatever the launch started, so nextStartedActivity below sees only what routing
        // starts.
        shadowOf(activity).clearNextStartedActivities()

        // true keeps the WebView from loading the URL; the app scheme goes to the page's
        // handleDeepLink instead.
        assertTrue(route("dramevio://chat/2"))
        assertTrue(activity.page.scripts.last().contains("window.handleDeepLink('dramevio://chat/2')"))

        assertFalse(route("https://frontend.example/chat"))
        // The frontend host and its subdomains stay in the WebView, over http as well as https.
        assertFalse(route("http://api.frontend.example/x"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // xfrontend.example only shares the letters and is not a subdomain, so it leaves like any
        // other site. Each URL here starts ACTION_VIEW with itself as data.
        for (url in listOf("https://xfrontend.example/", "https://other.example/", "tel:+100", "mailto:a@b.example")) {
            assertTrue(route(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }

        // With this on, starting an intent that nothing resolves throws ActivityNotFoundException.
        // Routing then returns false and leaves the URL to the WebView.
        shadowOf(app).checkActivities(true)
        assertFalse(route("https://other.example/"))
        assertFalse(route("tel:+100"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesBackInHistoryElseLeaves() {
        val activity = launch().get()

        activity.page.setCanGoBack(true)
        activity.onBackPressed()
        // With history, back only calls goBack and the activity stays.
        assertEquals(1, activity.page.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.page.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, activity.page.goBackInvocations)
        // Without history, back finishes the activity and goBack is not called again.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserPicksPhotoPickerForImagesElseWebViewIntent() {
        val activity = launch().get()

        val several = activity.chooseFiles(Params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, several.action)
        // Several images open the system photo picker, capped at 10.
        assertEquals(10, several.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))

        // An upper-case extension and an image MIME type still count as images; a single pick sets
        // no cap.
        val one = activity.chooseFiles(Params(FileChooserParams.MODE_OPEN, ".PNG", "image/png"))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, one.action)
        assertFalse(one.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))

        val any = Params(FileChooserParams.MODE_OPEN, "image/*", "*/*")
        // One non-image type is enough to fall back to the WebView's own intent.
        assertTrue(activity.chooseFiles(any).filterEquals(any.ownIntent))
    }

    @Test
    fun fileChooserHandsPickedUrisOrNullToPage() {
        val activity = launch().get()
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        val answers = Answers()
        fun pick(resultCode: Int, data: Intent?) {
            // All picks share one Answers, so the results line up in order.
            val sent = activity.chooseFiles(Params(FileChooserParams.MODE_OPEN_MULTIPLE), answers)
            shadowOf(activity).receiveResult(sent, resultCode, data)
        }

        pick(Activity.RESULT_OK, Intent().setData(a))
        // Several picks arrive as clip data rather than as the data URI.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } })
        pick(Activity.RESULT_CANCELED, null)

        assertEquals(3, answers.values.size)
        assertArrayEquals(arrayOf(a), answers.values[0])
        assertArrayEquals(arrayOf(a, b), answers.values[1])
        assertNull(answers.values[2])
    }

    @Test
    fun secondFileChooserAnswersFirstWithNull() {
        val activity = launch().get()
        val first = Answers()
        activity.chooseFiles(Params(FileChooserParams.MODE_OPEN, "image/*"), first)

        // A second chooser opened while the first is pending answers the first with null, exactly
        // once.
        activity.chooseFiles(Params(FileChooserParams.MODE_OPEN, "image/*"))

        assertEquals(listOf<Array<Uri>?>(null), first.values)
    }
}
