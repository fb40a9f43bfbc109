/*
 * Inflates activity_main without attaching it to a parent, and hands back the one inflated WebView
 * under both names, root and webView.
 */
package com.dramevio.app.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.dramevio.app.R

/**
 * View binding for layout/activity_main.xml, written as the view binding generator would make it
 * (no build here generates it). The layout's root is the WebView itself.
 */
class ActivityMainBinding private constructor(val root: WebView, val webView: WebView) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The cast throws ClassCastException if the layout's root is not a WebView.
            val root = inflater.inflate(R.layout.activity_main, null, false) as WebView
            return ActivityMainBinding(root, root)
        }
    }
}
