/*
 * Exposes two MainActivity operations to page JavaScript: an offline check that the activity
 * answers, and opening the system wireless settings screen.
 */
package com.dramevio.app

import android.content.Intent
import android.provider.Settings
import android.webkit.JavascriptInterface

/**
 * Added to the page as `Android`. The offline page and the injected overlay and click guard call
 * these two methods.
 */
class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun isDeviceOffline(): Boolean = activity.isDeviceOffline()

    // The "Настройки" button: the system's network settings screen.
    @JavascriptInterface
    fun openNetworkSettings() {
        activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }
}
