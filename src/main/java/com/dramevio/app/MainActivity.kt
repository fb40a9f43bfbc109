/*
 * Runs the web frontend in a full-screen WebView and connects it to native Android features such
 * as push tokens, deep links, file picking and offline detection. onCreate sets things up in
 * order: the notification channel, the cached push token, the WebView settings and clients, the
 * permission request, the Firebase token fetch and a receiver for token refreshes; then it
 * restores saved WebView state or loads the frontend. Navigation requests are sorted by scheme and
 * host, so deep links go to the page, other schemes go to external apps, foreign hosts go to the
 * browser and the rest stays in the WebView. When any page finishes loading, the WebViewClient
 * injects the offline overlay script, pushes the pending token and delivers a held launch deep
 * link, while main-frame load errors swap in a local offline or error page. The fields
 * pendingFcmToken, pendingDeepLink, mainFrameHadError and fileChooserCallback carry state from one
 * of these callbacks to a later one.
 */
package com.dramevio.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dramevio.app.databinding.ActivityMainBinding
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before setupWebView reads binding.webView from it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in setupWebView. onBackPressed and onDestroy assume it is set, while the token
     * injectors check isInitialized first.
     */
    internal lateinit var webView: WebView

    // Tracks whether the main-frame (page) navigation encountered error in the current navigation.
    private var mainFrameHadError: Boolean = false
    
    // URL внешнего фронтенда
    private val frontendUrl = "https://frontend.example"

    /**
     * Lowercased host of frontendUrl, computed once on first use. It is null if parsing throws or
     * the URL has no host, and then isTrustedHttpUrl rejects every URL.
     */
    private val trustedHost: String? by lazy {
        try {
            Uri.parse(frontendUrl).host?.lowercase(Locale.ROOT)
        } catch (_: Exception) {
            null
        }
    }

    private fun isTrustedHttpUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            // A string without a scheme has a null scheme and also fails here.
            if (scheme != "http" && scheme != "https") return false
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            val base = trustedHost ?: return false
            // Both sides are lowercased with Locale.ROOT, so the device locale cannot change the
            // comparison.
            host == base || host.endsWith(".$base")
        } catch (_: Exception) {
            false
        }
    }
    
    // Callback для выбора файлов в WebView
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. The handler answers the pending WebView callback with
     * the picked URIs, or with null for a cancel.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileChooserCallback ?: return@registerForActivityResult
            // See extractResultUris for how cancel, multi-select and single-select results map to
            // the array.
            val uris = extractResultUris(result.resultCode, result.data)
            cb.onReceiveValue(uris)
            // Cleared after answering so that the same WebView callback is never invoked a second
            // time.
            fileChooserCallback = null
        }
    
    // Broadcast receiver для получения обновлений FCM токена
    private var fcmTokenReceiver: BroadcastReceiver? = null

    /**
     * The latest known push token. onCreate loads it from preferences, and the fetch or a refresh
     * broadcast replaces it. It is kept after injection because every page load injects it again.
     */
    private var pendingFcmToken: String? = null

    // A deep link from the launching intent, held until the web app has finished loading.
    private var pendingDeepLink: String? = null

    /**
     * The preference file and key are shared by saveFcmToken and getSavedFcmToken, and the channel
     * id is used by createNotificationChannel.
     */
    companion object {
        private const val PREFS = "vdialog_prefs"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val CHANNEL_ID = "dramevio_notifications"
    }
    
    /**
     * setupWebView must run before setupFirebaseToken and registerFcmTokenRefreshReceiver, because
     * their callbacks post work to webView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated and set before setupWebView takes the WebView from the
        // binding.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Ensure notification channel exists.
        createNotificationChannel()

        // Load any cached FCM token so we can inject it as soon as the page is ready.
        pendingFcmToken = getSavedFcmToken()
        
        // Settings and clients are installed before any load, so the first navigation already goes
        // through the custom clients.
        setupWebView()
        requestNotificationPermission()
        setupFirebaseToken()
        // From this point a refresh broadcast can replace pendingFcmToken at any time.
        registerFcmTokenRefreshReceiver()
        
        // Handle deep links once the web app has loaded (see onPageFinished); a restored activity
        // already handed its link over.
        if (savedInstanceState == null) pendingDeepLink = intent?.data?.toString()
        
        // Restore saved state if available
        val stateRestored = savedInstanceState?.let {
            // restoreState returns null when it cannot restore. Together with the catch, and with
            // the let giving null when there is no bundle, a null result falls through to a fresh
            // load.
            try {
                webView.restoreState(it)
            } catch (_: Exception) {
                null
            }
        }

        // Load the web app if we didn't restore state
        if (stateRestored == null) {
            // This first load leads to onPageFinished, which delivers pendingDeepLink once the
            // frontend page is up.
            webView.loadUrl(frontendUrl)
        }
    }
    
    /**
     * Регистрирует receiver для получения обновлений FCM токена
     */
    private fun registerFcmTokenRefreshReceiver() {
        // Listens for an app-defined action that carries the new token in its "token" extra.
        val intentFilter = IntentFilter("com.dramevio.app.FCM_TOKEN_REFRESHED")
        fcmTokenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts without a string "token" extra are ignored.
                intent?.getStringExtra("token")?.let { token ->
                    saveFcmToken(token)
                    pendingFcmToken = token
                    // The token is persisted first so that a later launch starts with it.
                    // Injection is posted to the WebView's thread because evaluateJavascript must
                    // run on the UI thread.
                    webView.post { maybeInjectFcmToken() }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. onDestroy unregisters
        // the receiver.
        ContextCompat.registerReceiver(this, fcmTokenReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Every other method that touches webView relies on this assignment having run.
        webView = binding.webView
        
        webView.settings.apply {
            // JavaScript
            javaScriptEnabled = true
            // DOM storage is needed for the localStorage write that maybeInjectFcmToken makes.
            domStorageEnabled = true
            databaseEnabled = true
            
            // Mixed content
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            
            // Viewport
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            // With a wide viewport and overview mode, the page's viewport meta tag applies and the
            // content fits the screen width.
            useWideViewPort = true
            
            // Media
            allowFileAccess = true
            allowContentAccess = true
            // Lets media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            // Keep network/DB caching enabled; we'll use native connectivity checks
            // to decide when to show offline screen.
            cacheMode = WebSettings.LOAD_DEFAULT
            
            // Cookies
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are enabled per WebView instance, which is why the WebView is
            // passed here.
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            
            // User Agent
            userAgentString = "$userAgentString DramevioApp/1.0"
        }
        
        // Add JavaScript interface for native features
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        
        // WebViewClient
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView load, and returning false lets the WebView load
            // the URL itself. The checks run in order: custom-scheme deep links, other non-http
            // schemes, http(s) URLs on foreign hosts, then everything else.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Without a request URL, the WebView loads as usual.
                val url = request?.url?.toString() ?: return false
                
                // Handle deep links
                if (url.startsWith("dramevio://")) {
                    // The link is handed to window.handleDeepLink in the current page instead of
                    // being navigated to.
                    handleDeepLinkUrl(url)
                    return true
                }
                
                // Handle external links (non-http)
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        // Hands schemes such as tel: or mailto: to whatever app can handle them.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        // If no app accepts the URL, the exception is swallowed and control
                        // reaches the final return false, so the WebView tries to load the URL
                        // itself.
                        return true
                    } catch (_: Exception) { }
                }

                // Open external (http/https) links outside our domain in the system browser
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (!isTrustedHttpUrl(url)) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            return true
                        } catch (_: Exception) { }
                    }
                }
                
                // Frontend-host URLs, and foreign URLs that no browser could open, load inside the
                // WebView.
                return false
            }
            
            // Reset for each navigation, so an earlier failure does not stop onPageFinished from
            // delivering the deep link.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // New navigation
                mainFrameHadError = false
                super.onPageStarted(view, url, favicon)
            }

            // Also fires after the local offline and error pages loaded through
            // loadDataWithBaseURL, so the overlay script and the token injection run there too.
            // Only the deep-link step filters those pages out.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Inject JavaScript bridge
                injectJavaScriptInterface()

                // If we already have an FCM token (e.g. fetched on startup), try to push
                // it into the web page right away.
                maybeInjectFcmToken()

                // The launch deep link goes to the web app itself, not to an offline or error page.
                val link = pendingDeepLink
                // The link is delivered only when the finished page had no main-frame error and
                // its URL is an http(s) URL on the frontend host. The local pages fail the host
                // check, so the link stays pending until the real frontend loads.
                if (link != null && !mainFrameHadError && url != null && isTrustedHttpUrl(url)) {
                    // Cleared before delivery so that the link is handed over only once.
                    pendingDeepLink = null
                    handleDeepLinkUrl(link)
                }
            }

            // This overload also fires for failed subresources, so it checks the frame first.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)

                // A failed image or script leaves the current page in place.
                if (request?.isForMainFrame != true) return

                // onPageFinished still runs after a failed load and reads this flag to hold back
                // the deep link.
                mainFrameHadError = true
                // Если устройство явно offline — сразу показываем нашу заглушку.
                val msg = error?.description?.toString()
                // Offline-type failures get the styled offline page; every other main-frame
                // failure gets the generic error screen, which shows the error description.
                if (shouldShowOffline(error?.errorCode, msg)) {
                    view?.loadDataWithBaseURL(
                        null,
                        buildOfflineHtml(),
                        "text/html",
                        "UTF-8",
                        null
                    )
                    // Returning here keeps the error screen from replacing the offline page.
                    return
                }

                // Для других ошибок показываем простой экран ошибки, но только когда это main-frame навигация.
                val html = """
                    <html>
                    <body style="font-family: Arial; text-align: center; padding: 50px;">
                        <h2>Ошибка загрузки</h2>
                        <p>Не удалось загрузить страницу.</p>
                        <p>${error?.description}</p>
                        <button onclick="location.replace('$frontendUrl')">Обновить</button>
                    </body>
                    </html>
                """.trimIndent()
                // The button loads frontendUrl with location.replace, so the error page does not
                // remain as a history entry.
                view?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }

            // Besides true offline state, host-lookup, connect and timeout errors also show the
            // offline page. Both onReceivedError overloads decide with this.
            private fun shouldShowOffline(errorCode: Int?, description: String?): Boolean =
                isDeviceOffline() ||
                    (description?.contains("ERR_INTERNET_DISCONNECTED", ignoreCase = true) == true) ||
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_TIMEOUT

            // Backward-compatible callback (older devices)
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // This older overload has no frame information, so it neither filters subresources
                // nor sets mainFrameHadError.
                super.onReceivedError(view, errorCode, description, failingUrl)

                // Other errors leave WebView's own error page.
                if (shouldShowOffline(errorCode, description)) {
                    // Same local offline page as in the newer overload.
                    view?.loadDataWithBaseURL(
                        null,
                        buildOfflineHtml(),
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
        }
        
        // WebChromeClient for better JavaScript support
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // The WebView calls this for input type=file. Returning true commits to answering
            // filePathCallback later, and returning false reports that no chooser was shown.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Поддержка выбора файлов внутри WebView (input[type=file])
                fileChooserCallback?.onReceiveValue(null)
                // Only one callback is held, so any chooser still waiting is answered with null (a
                // cancel) before the new one is stored.
                fileChooserCallback = filePathCallback

                val acceptTypes = (fileChooserParams?.acceptTypes ?: emptyArray())
                    .map { it.trim().lowercase(Locale.ROOT) }
                    .filter { it.isNotBlank() }
                // No accept types, or image types without "*/*", use the image picker
                val needsImage = acceptTypes.isEmpty() ||
                    (acceptTypes.any { it.startsWith("image/") || it == "image/*" } &&
                        acceptTypes.none { it == "*/*" })

                // Any other mode is treated as a single selection.
                val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                // The picker chain tries an image-specific picker first, then the WebView's own
                // intent, then a generic content picker.
                val preferredIntent: Intent? = if (needsImage) {
                    // Preferred: Android Photo Picker (Android 13+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                            if (allowMultiple) {
                                // Multi-selection is capped at 10 images. Without this extra, the
                                // photo picker returns a single item.
                                putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10)
                            }
                        }
                    } else {
                        // On versions before Android 13 the gallery is opened with ACTION_PICK,
                        // and the read grant flag lets the returned content URI be opened.
                        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                            type = "image/*"
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    }
                } else {
                    null
                }

                // createIntent may throw, and the params may be null; in either case this option
                // is null and listOfNotNull drops it.
                val systemIntent = try {
                    fileChooserParams?.createIntent()
                } catch (_: Exception) {
                    null
                }

                // This intent is always built, so the list always has at least one entry. Its MIME
                // type follows needsImage.
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = if (needsImage) "image/*" else "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                }

                // launch throws when no activity can handle an intent, and the loop then moves on
                // to the next option.
                val intentsToTry = listOfNotNull(preferredIntent, systemIntent, fallbackIntent)
                for (intent in intentsToTry) {
                    try {
                        fileChooserLauncher.launch(intent)
                        // The callback stays stored until fileChooserLauncher answers it.
                        return true
                    } catch (_: Exception) {
                        // Try next option
                    }
                }

                // Every option failed, so the request is cancelled instead of leaving the WebView
                // waiting.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
                return false
            }
        }
    }
    
    /**
     * Runs after every page finish. The script passes the API and socket addresses to optional
     * page hooks. Then, once per document, it installs an offline overlay and a capturing click
     * listener that blocks clicks on links, buttons and submit inputs outside the overlay whenever
     * Android.isDeviceOffline() reports true, and shows the overlay instead. The window flag stops
     * a re-run on the same document from adding duplicate listeners. Retry reloads the page,
     * Settings calls Android.openNetworkSettings, and the browser's online event hides the
     * overlay.
     */
    private fun injectJavaScriptInterface() {
        // Внедряем JavaScript для управления настройками
        val js = """
            (function() {
                if (window.Android) {
                    console.log('Android interface ready');
                    if (typeof window.setApiUrl === 'function') {
                        window.setApiUrl('https://frontend.example/api');
                    }
                    if (typeof window.setWsUrl === 'function') {
                        window.setWsUrl('wss://frontend.example/ws');
                    }
                }

                // Offline overlay + click guard (native network validation).
                // This makes "Нет интернета" stub work even when the web app is already loaded
                // and user presses buttons/links (e.g. "Поговорим?") without a full navigation.
                try {
                  if (window.__vdialogOfflineInstalled) return;
                  window.__vdialogOfflineInstalled = true;

                  var overlayId = 'vdialog-offline-overlay';
                  var ensureOverlay = function() {
                    var existing = document.getElementById(overlayId);
                    if (existing) return existing;

                    var css = ''
                      + '#' + overlayId + '{position:fixed;inset:0;z-index:999999;display:none;align-items:center;justify-content:center;padding:20px;}'
                      + '#' + overlayId + ' .bg{position:absolute;inset:0;background:radial-gradient(1200px 600px at 20% 0%, rgba(231,243,255,0.95), rgba(255,255,255,0.95));backdrop-filter:blur(8px);}'
                      + '#' + overlayId + ' .card{position:relative;width:100%;max-width:420px;background:rgba(255,255,255,0.92);border-radius:18px;box-shadow:0 10px 30px rgba(15,23,42,0.12);padding:22px 18px;text-align:center;border:1px solid rgba(37,99,235,0.14);font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,Arial,sans-serif;color:#0F172A;}'
                      + '#' + overlayId + ' .icon{width:56px;height:56px;margin:6px auto 14px;border-radius:16px;background:rgba(37,99,235,0.10);display:grid;place-items:center;}'
                      + '#' + overlayId + ' .title{font-size:20px;font-weight:800;margin:0 0 8px;}'
                      + '#' + overlayId + ' .desc{margin:0 0 18px;color:#64748B;line-height:1.45;font-size:14px;}'
                      + '#' + overlayId + ' .row{display:flex;gap:10px;justify-content:center;flex-wrap:wrap;}'
                      + '#' + overlayId + ' button{appearance:none;border:none;border-radius:12px;padding:12px 14px;font-weight:800;cursor:pointer;font-size:14px;}'
                      + '#' + overlayId + ' .primary{background:#2563EB;color:#FFFFFF;}'
                      + '#' + overlayId + ' .secondary{background:rgba(15,23,42,0.06);color:#0F172A;}'
                      + '#' + overlayId + ' .foot{margin-top:14px;font-size:12px;color:rgba(100,116,139,0.95);}'
                      + '@media (prefers-color-scheme: dark){'
                      + '#' + overlayId + ' .bg{background:radial-gradient(1200px 600px at 20% 0%, rgba(2,6,23,0.92), rgba(15,23,42,0.92));}'
                      + '#' + overlayId + ' .card{background:rgba(15,23,42,0.86);border-color:rgba(148,163,184,0.22);color:#E2E8F0;}'
                      + '#' + overlayId + ' .desc{color:rgba(148,163,184,0.95);}'
                      + '#' + overlayId + ' .secondary{background:rgba(226,232,240,0.10);color:#E2E8F0;}'
                      + '#' + overlayId + ' .foot{color:rgba(148,163,184,0.85);}'
                      + '}';

                    var style = document.createElement('style');
                    style.setAttribute('data-vdialog-offline-style', '1');
                    style.appendChild(document.createTextNode(css));
                    document.head && document.head.appendChild(style);

                    var root = document.createElement('div');
                    root.id = overlayId;
                    root.setAttribute('data-offline-overlay', '1');
                    root.innerHTML =
                      '<div class=\"bg\"></div>'
                      + '<div class=\"card\">'
                      + '  <div class=\"icon\" aria-hidden=\"true\">'
                      + '    <svg width=\"28\" height=\"28\" viewBox=\"0 0 24 24\" fill=\"none\">'
                      + '      <path d=\"M3 9.5C6.5 6 17.5 6 21 9.5\" stroke=\"#2563EB\" stroke-width=\"2.2\" stroke-linecap=\"round\"/>'
                      + '      <path d=\"M6 12.5C8.9 9.6 15.1 9.6 18 12.5\" stroke=\"#2563EB\" stroke-width=\"2.2\" stroke-linecap=\"round\"/>'
                      + '      <path d=\"M9 15.5C10.7 13.8 13.3 13.8 15 15.5\" stroke=\"#2563EB\" stroke-width=\"2.2\" stroke-linecap=\"round\"/>'
                      + '      <circle cx=\"12\" cy=\"19\" r=\"1.4\" fill=\"#2563EB\"/>'
                      + '    </svg>'
                      + '  </div>'
                      + '  <h1 class=\"title\">Нет интернета</h1>'
                      + '  <p class=\"desc\">Похоже, сейчас нет подключения к сети. Проверь Wi‑Fi или мобильный интернет и попробуй снова.</p>'
                      + '  <div class=\"row\">'
                      + '    <button class=\"primary\" type=\"button\" data-action=\"retry\">Повторить</button>'
                      + '    <button class=\"secondary\" type=\"button\" data-action=\"settings\">Настройки</button>'
                      + '  </div>'
                      + '  <div class=\"foot\">вДиалог</div>'
                      + '</div>';

                    (document.body || document.documentElement).appendChild(root);

                    root.addEventListener('click', function(ev) {
                      var t = ev.target;
                      if (!t || !t.getAttribute) return;
                      var action = t.getAttribute('data-action');
                      if (action === 'retry') {
                        try { location.reload(); } catch(e) {}
                      } else if (action === 'settings') {
                        try { Android.openNetworkSettings(); } catch(e) {}
                      }
                    }, true);

                    return root;
                  };

                  var showOffline = function() {
                    var el = ensureOverlay();
                    if (el) el.style.display = 'flex';
                  };
                  var hideOffline = function() {
                    var el = document.getElementById(overlayId);
                    if (el) el.style.display = 'none';
                  };

                  // Guard user actions while offline (validated by native)
                  document.addEventListener('click', function(e) {
                    try {
                      if (!window.Android || typeof Android.isDeviceOffline !== 'function') return;
                      if (!Android.isDeviceOffline()) return;

                      var target = e.target;
                      if (!target || !target.closest) return;
                      if (target.closest('#' + overlayId)) return;
                      var actionable = target.closest('a[href],button,[role=\"button\"],input[type=\"submit\"],input[type=\"button\"]');
                      if (!actionable) return;

                      showOffline();
                      e.preventDefault();
                      e.stopPropagation();
                    } catch (err) {
                      // ignore
                    }
                  }, true);

                  // Auto-hide once device is back online (best-effort)
                  window.addEventListener('online', function() { hideOffline(); }, true);
                } catch (e) {}
            })();
        """.trimIndent()
        
        // The script's result is not needed, so no callback is passed.
        webView.evaluateJavascript(js, null)
    }
    
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1
                )
            }
        }
    }
    
    /**
     * await suspends without blocking the main thread. A failure is only printed and leaves the
     * cached token from preferences in use.
     */
    private fun setupFirebaseToken() {
        lifecycleScope.launch {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                // The token is saved before injection, so it persists even if no page is ready to
                // take it yet.
                saveFcmToken(token)
                pendingFcmToken = token
                // Posting defers the injection to the WebView's message queue. If the page has not
                // finished loading yet, onPageFinished injects the same token again.
                webView.post { maybeInjectFcmToken() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Used for links that arrive after launch. An intent without data is ignored.
     */
    private fun handleDeepLink(intent: Intent?) {
        val url = intent?.data?.toString() ?: return
        handleDeepLinkUrl(url)
    }
    
    /**
     * Escapes the URL so it can sit inside a single-quoted JS string literal. Backslashes are
     * escaped first, otherwise the backslashes added for quotes would be doubled. Example: a'b
     * becomes a\'b, and a literal newline becomes the two characters \n.
     */
    private fun handleDeepLinkUrl(url: String) {
        // Pass the deep link to the web app
        val escaped = url
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        // This does nothing on a page that defines no window.handleDeepLink.
        val js = """
            if (window.handleDeepLink) {
                window.handleDeepLink('$escaped');
            }
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
    
    /**
     * For an activity that is already running, a new link goes straight to the current page
     * without waiting for onPageFinished. setIntent keeps getIntent() returning the latest intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent)
    }
    
    /**
     * Back moves through the WebView history first and leaves the activity only when there is
     * none.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onPause() {
        // Flush cookies to disk
        try {
            // Writes cookies to storage before the WebView pauses, so the session survives if the
            // process is then killed.
            CookieManager.getInstance().flush()
        } catch (_: Exception) { }
        webView.onPause()
        super.onPause()
    }
    
    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onStop() {
        // Extra flush on stop
        try {
            // Flushing again here covers cookies set after onPause.
            CookieManager.getInstance().flush()
        } catch (_: Exception) { }
        super.onStop()
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            // Stores the WebView history in the bundle that onCreate passes to restoreState.
            webView.saveState(outState)
        } catch (_: Exception) { }
    }
    
    // Method to inject token
    fun injectTokenToWebView(token: String) {
        // May be called before setupWebView has run, and does nothing in that case.
        if (::webView.isInitialized) {
            // Same escaping as handleDeepLinkUrl, except that line breaks are removed instead of
            // escaped.
            val escaped = token
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "")
                .replace("\r", "")
            val js = """
                if (window.registerFcmToken) {
                    window.registerFcmToken('$escaped');
                }
            """.trimIndent()
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Pushes pendingFcmToken into the current page. It runs after every page finish and after each
     * token arrives, so one token can be injected many times.
     */
    private fun maybeInjectFcmToken() {
        val token = pendingFcmToken ?: return
        if (!::webView.isInitialized) return

        val escaped = token
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            // Strip newlines to keep the injection single-line.
            .replace("\n", "")
            .replace("\r", "")

        // Always stores the token in localStorage. It then calls registerFcmToken if the page
        // defines it, and otherwise parks the token on window.__pendingFcmToken for the page to
        // pick up later.
        val js = """
            (function() {
              try { localStorage.setItem('fcm_token', '$escaped'); } catch (e) {}
              if (typeof window.registerFcmToken === 'function') {
                window.registerFcmToken('$escaped');
              } else {
                window.__pendingFcmToken = '$escaped';
              }
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun saveFcmToken(token: String) {
        // apply writes the preference asynchronously, so this call does not block the UI thread.
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, token)
            .apply()
    }

    private fun getSavedFcmToken(): String? {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FCM_TOKEN, null)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "вДиалог уведомления",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления от вДиалог"
            enableVibration(true)
            // The pattern alternates off and on durations in milliseconds: no delay, vibrate 250,
            // pause 250, vibrate 250.
            vibrationPattern = longArrayOf(0, 250, 250, 250)
        }
        val nm = getSystemService(NotificationManager::class.java)
        // Runs on every onCreate. For an id that already exists, the system keeps the user's
        // channel settings.
        nm.createNotificationChannel(channel)
    }

    /**
     * Lightweight best-effort network probe (no extra deps).
     * Used to decide when to show the offline screen.
     */
    internal fun isDeviceOffline(): Boolean {
        // A missing service, active network or capabilities object counts as offline.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val network = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(network) ?: return true
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Online only when the network both offers internet and is validated. Example: a
        // captive-portal Wi-Fi that has INTERNET but not VALIDATED counts as offline.
        return !(hasInternet && validated)
    }
    
    override fun onDestroy() {
        // Final cookie flush
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) { }

        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
        fcmTokenReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (_: Exception) { }
        }
        fcmTokenReceiver = null
        // Destroyed after the receiver is removed, so no later broadcast posts work to a destroyed
        // WebView.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Turns a chooser result into the array the WebView expects. It returns null for a cancel or
     * for no data, every URI in ClipData for a multi-select, and otherwise the single data URI.
     */
    private fun extractResultUris(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null

        // Multiple selection (ClipData)
        data.clipData?.let { clipData ->
            if (clipData.itemCount > 0) {
                val uris = ArrayList<Uri>(clipData.itemCount)
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i)?.uri?.let { uris.add(it) }
                }
                // Example: three clip items, one of them without a URI, give two URIs. If no item
                // has a URI the result is null, without falling back to data.data.
                return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
            }
        }

        // Single selection
        val single = data.data ?: return null
        // Wrapped in a one-element array, because the WebView callback always takes an array.
        return arrayOf(single)
    }

    /**
     * Self-contained with no external resources, so it renders without a network. Its buttons
     * load the web app again or open network settings through the bridge.
     */
    private fun buildOfflineHtml(): String {
        // Single-file (no network) offline page.
        return """
<!doctype html>
<html>
  <head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0" />
    <meta charset="utf-8" />
    <title>Подключитесь к сети</title>
    <style>
      :root {
        --bg1: #E7F3FF;
        --bg2: #FFFFFF;
        --text: #0F172A;
        --muted: #64748B;
        --btn: #2563EB;
        --btnText: #FFFFFF;
        --card: rgba(255,255,255,0.9);
        --shadow: 0 10px 30px rgba(15, 23, 42, 0.10);
      }
      html, body { height: 100%; margin: 0; }
      body {
        font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Arial, sans-serif;
        background: radial-gradient(1200px 600px at 20% 0%, var(--bg1), var(--bg2));
        color: var(--text);
        display: grid;
        place-items: center;
        padding: 20px;
      }
      .card {
        width: 100%;
        max-width: 420px;
        background: var(--card);
        border-radius: 18px;
        box-shadow: var(--shadow);
        padding: 22px 18px;
        text-align: center;
        border: 1px solid rgba(37,99,235,0.12);
      }
      .icon {
        width: 56px; height: 56px;
        margin: 6px auto 14px;
        border-radius: 16px;
        background: rgba(37,99,235,0.10);
        display: grid; place-items: center;
      }
      .title { font-size: 20px; font-weight: 700; margin: 0 0 8px; }
      .desc { margin: 0 0 18px; color: var(--muted); line-height: 1.45; }
      .btnRow { display: flex; gap: 10px; justify-content: center; flex-wrap: wrap; }
      button {
        appearance: none;
        border: none;
        border-radius: 12px;
        padding: 12px 14px;
        font-weight: 700;
        cursor: pointer;
      }
      .primary { background: var(--btn); color: var(--btnText); }
      .secondary { background: rgba(15,23,42,0.06); color: var(--text); }
      .foot { margin-top: 14px; font-size: 12px; color: rgba(100,116,139,0.9); }
    </style>
  </head>
  <body>
    <div class="card">
      <div class="icon" aria-hidden="true">
        <svg width="28" height="28" viewBox="0 0 24 24" fill="none">
          <path d="M3 9.5C6.5 6 17.5 6 21 9.5" stroke="#2563EB" stroke-width="2.2" stroke-linecap="round"/>
          <path d="M6 12.5C8.9 9.6 15.1 9.6 18 12.5" stroke="#2563EB" stroke-width="2.2" stroke-linecap="round"/>
          <path d="M9 15.5C10.7 13.8 13.3 13.8 15 15.5" stroke="#2563EB" stroke-width="2.2" stroke-linecap="round"/>
          <circle cx="12" cy="19" r="1.4" fill="#2563EB"/>
        </svg>
      </div>
      <h1 class="title">Подключитесь к сети</h1>
      <p class="desc">Похоже, сейчас нет интернета. Проверьте Wi‑Fi или мобильную сеть и попробуйте снова.</p>
      <div class="btnRow">
        <button class="primary" onclick="location.replace('$frontendUrl')">Повторить</button>
        <button class="secondary" onclick="try { Android.openNetworkSettings(); } catch (e) { }">Настройки</button>
      </div>
      <div class="foot">вДиалог</div>
    </div>
  </body>
</html>
""".trim()
    }
}
