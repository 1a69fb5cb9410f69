/*
 * Hosts a gallery page in a full-screen WebView and bridges it to Android sharing, file picking
 * and external apps. The page calls the "Android" bridge object to share a base64 ZIP selection or
 * a partner JSON file, or to open a JSON picker. Results go back into the page through
 * evaluateJavascript. The WebView and Chrome clients send social links to outside apps, host popup
 * windows, and inject startup CSS and a pinch-zoom script into each new document. Two flags,
 * cleared in onPageStarted, keep each injection to one per document. onPause reads a selection
 * count from the page and passes it to GalleryStore.
 */
package com.eldavik.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import org.json.JSONObject

class GalleryActivity : Activity() {
  /**
   * Created in onCreate before any bridge call, client callback or onPause can reach it; every
   * other method assumes onCreate has already run.
   */
  private lateinit var web: WebView
  /**
   * Read from the launching intent. When it is null, syncSelectedCountToStore returns early and no
   * count is stored.
   */
  private var galleryId: String? = null
    /**
     * Set when the startup CSS and the zoom patch are injected, whichever of onProgressChanged or
     * onPageFinished reaches them first, and reset in onPageStarted, so each new document gets them.
     */
    private var startupCssInjected = false
    private var zoomPatchInjected = false
    /**
     * Request code for the document picker started by requestPartnerImport; onActivityResult
     * ignores any other code.
     */
    private val PARTNER_IMPORT_REQUEST = 4321

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Android requires window features to be requested before setContentView, which happens
    // further down.
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    galleryId = intent.getStringExtra("galleryId")

    web = WebView(this)

    // Enable hardware acceleration for WebView
    web.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    val s = web.settings
    // The injected scripts need JavaScript, and syncSelectedCountToStore reads localStorage, which
    // needs DOM storage. File URLs are blocked while content URIs stay allowed.
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.databaseEnabled = true
    s.allowFileAccess = false
    s.allowContentAccess = true
    s.mediaPlaybackRequiresUserGesture = false
    s.loadsImagesAutomatically = true
    s.cacheMode = WebSettings.LOAD_DEFAULT
    s.setSupportZoom(false)

    // Add JavaScript interface for receiving selection data
    web.addJavascriptInterface(object : Any() {
      // Delegates with an empty number. The number is only checked for emptiness in a log line and
      // never changes how the share is sent.
      @android.webkit.JavascriptInterface
      fun onSelectionReadyData(filename: String, dataUrl: String) {
        onSelectionReadyDataWithWhatsApp(filename, dataUrl, "")
      }

      // Decodes a data URL into a ZIP in the cache, wraps it in a FileProvider URI and launches a
      // share. Each failure step sends one error callback and returns, so the page gets exactly
      // one onSelectionShareResult call per invocation. Like every bridge method, it runs on a
      // WebView background thread, not the UI thread.
      @android.webkit.JavascriptInterface
      fun onSelectionReadyDataWithWhatsApp(filename: String, dataUrl: String, whatsappNumber: String) {
        Log.d("SELECTO_SHARE", "[1] Submit clicked. Filename: $filename, HasWhatsApp: ${whatsappNumber.isNotEmpty()}")

        try {
          // Step 1: Extract and decode base64 ZIP data
          Log.d("SELECTO_SHARE", "[2] ZIP generation started. DataUrl length: ${dataUrl.length}")
          // Everything after the first comma is treated as the payload. For
          // "data:application/zip;base64,AAAA" the part kept is "AAAA", and a string with no comma
          // is rejected.
          val commaIndex = dataUrl.indexOf(',')
          if (commaIndex < 0) {
            Log.e("SELECTO_SHARE", "[ERROR] Invalid data URL format (no comma)")
            sendCallbackResult(false, "Invalid ZIP data format")
            return
          }
          val base64Data = dataUrl.substring(commaIndex + 1)
          Log.d("SELECTO_SHARE", "[3] Base64 extracted. Length: ${base64Data.length}")
          
          val bytes = try {
            // Base64.DEFAULT accepts line breaks in the input. Bad characters or padding throw
            // IllegalArgumentException, which the catch turns into an error callback.
            Base64.decode(base64Data, Base64.DEFAULT)
          } catch (e: Exception) {
            Log.e("SELECTO_SHARE", "[ERROR] Base64 decode failed: ${e.message}")
            sendCallbackResult(false, "Failed to decode ZIP data")
            return
          }
          Log.d("SELECTO_SHARE", "[4] Base64 decoded. Bytes: ${bytes.size}")
          
          // Step 2: Write ZIP to cache directory
          val f = cacheFileFor(filename)
          // cacheFileFor returns null when the page-supplied name resolves outside the cache
          // directory, for example "../x.zip".
          if (f == null) {
            Log.e("SELECTO_SHARE", "[ERROR] Filename resolves outside cache directory")
            sendCallbackResult(false, "Failed to save ZIP file")
            return
          }
          Log.d("SELECTO_SHARE", "[5] ZIP path: ${f.absolutePath}")
          
          try {
            // Any existing cache file with the same name is overwritten.
            FileOutputStream(f).use { out -> out.write(bytes) }
          } catch (e: Exception) {
            Log.e("SELECTO_SHARE", "[ERROR] File write failed: ${e.message}")
            sendCallbackResult(false, "Failed to save ZIP file")
            return
          }
          
          // Verify file exists
          if (!f.exists()) {
            Log.e("SELECTO_SHARE", "[ERROR] File not created after write")
            sendCallbackResult(false, "ZIP file was not created")
            return
          }
          Log.d("SELECTO_SHARE", "[6] ZIP exists. Size: ${f.length()} bytes")
          
          // Step 3: Generate FileProvider URI
          val authority = "com.eldavik.gallery.fileprovider"
          val uri = try {
            // FileProvider throws IllegalArgumentException when the file is not under a path
            // configured for this authority. The authority has to match the provider declared in
            // the manifest.
            FileProvider.getUriForFile(this@GalleryActivity, authority, f)
          } catch (e: Exception) {
            Log.e("SELECTO_SHARE", "[ERROR] FileProvider URI creation failed: ${e.message}")
            sendCallbackResult(false, "Failed to create share URI")
            return
          }
          Log.d("SELECTO_SHARE", "[7] FileProvider URI generated: $uri")
          Log.d("SELECTO_SHARE", "[7b] URI authority verified: $authority")

          // Step 4: Prepare share intent
          Log.d("SELECTO_SHARE", "[8] WhatsApp package detection...")
          val pm = packageManager
          val whatsappIntent = Intent(Intent.ACTION_SEND).apply { setPackage("com.whatsapp") }
          // This flag is only logged. The launch attempts below decide by catching failures from
          // startActivity.
          val isWhatsAppAvailable = pm.resolveActivity(whatsappIntent, 0) != null
          Log.d("SELECTO_SHARE", "[9] WhatsApp installed: $isWhatsAppAvailable")
          
          // The URI is placed both in EXTRA_STREAM and in ClipData, because the read grant from
          // FLAG_GRANT_READ_URI_PERMISSION applies to URIs in the ClipData. That lets the
          // receiving app open the file.
          val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("selection", uri)
          }
          Log.d("SELECTO_SHARE", "[10] Share intent created with type: application/zip")
          
          var shareSuccess = false
          
          // Attempt 1: Try com.whatsapp (regular WhatsApp)
          try {
            // Intent(share) copies the share intent, so setting a package here leaves share
            // untouched for the later attempts. A missing package throws ActivityNotFoundException
            // and falls through to the next attempt: regular package first, then business, then
            // the chooser.
            val waIntent1 = Intent(share).apply { setPackage("com.whatsapp") }
            Log.d("SELECTO_SHARE", "[11] Attempting WhatsApp launch (com.whatsapp)...")
            startActivity(waIntent1)
            shareSuccess = true
            Log.d("SELECTO_SHARE", "[11] WhatsApp launched successfully")
          } catch (e1: Exception) {
            Log.d("SELECTO_SHARE", "[11] WhatsApp not available: ${e1.message}")
            
            // Attempt 2: Try com.whatsapp.w4b (WhatsApp Business)
            try {
              val waIntent2 = Intent(share).apply { setPackage("com.whatsapp.w4b") }
              Log.d("SELECTO_SHARE", "[11b] Attempting WhatsApp Business (com.whatsapp.w4b)...")
              startActivity(waIntent2)
              shareSuccess = true
              Log.d("SELECTO_SHARE", "[11b] WhatsApp Business launched successfully")
            } catch (e2: Exception) {
              Log.d("SELECTO_SHARE", "[11c] WhatsApp Business not available: ${e2.message}")
              
              // Attempt 3: Fallback only if WhatsApp not available
              Log.d("SELECTO_SHARE", "[11d] Fallback to generic chooser...")
              try {
                startActivity(Intent.createChooser(share, "Share selection"))
                shareSuccess = true
                Log.d("SELECTO_SHARE", "[11d] Share chooser launched")
              } catch (e3: Exception) {
                Log.e("SELECTO_SHARE", "[ERROR] All share methods failed: ${e3.message}")
              }
            }
          }
          
          // Success means an activity was started. It does not mean the user actually sent
          // anything.
          if (shareSuccess) {
            Log.d("SELECTO_SHARE", "[SUCCESS] Share intent launched. Sending success callback...")
            sendCallbackResult(true, "WhatsApp opened. Please send the selection to Studio.")
          } else {
            Log.e("SELECTO_SHARE", "[ERROR] No share method launched")
            sendCallbackResult(false, "WhatsApp share could not be opened. Please try again.")
          }
          
        } catch (e: Exception) {
          Log.e("SELECTO_SHARE", "[EXCEPTION] Unexpected error: ${e.message}")
          e.printStackTrace()
          sendCallbackResult(false, "Error preparing selection: ${e.message}")
        }
      }
      
      private fun sendCallbackResult(success: Boolean, message: String) {
        try {
          val status = if (success) "success" else "error"
          // JSONObject.quote wraps the message in double quotes and escapes it, so it forms a
          // valid JavaScript string literal; for example it's becomes "it's". The status is one of
          // two fixed words, so plain single quotes are enough for it.
          val script = "if(window.onSelectionShareResult) window.onSelectionShareResult('$status', ${JSONObject.quote(message)});"
          // The bridge runs on its own thread, and a WebView takes calls on its UI thread only.
          runOnUiThread { web.evaluateJavascript(script, null) }
          Log.d("SELECTO_SHARE", "[CALLBACK] Sent to JS: $status - $message")
        } catch (e: Exception) {
          Log.e("SELECTO_SHARE", "[ERROR] Failed to send callback: ${e.message}")
        }
      }

      // Writes the JSON text as UTF-8 to a cache file and offers it through a chooser. Failures
      // are only logged, and no result is sent back to the page.
      @android.webkit.JavascriptInterface
      fun sharePartnerSelection(jsonPayload: String, filename: String) {
        try {
          // A blank name, including one made only of spaces, becomes the default name. Any other
          // name still has to pass cacheFileFor.
          val safeFilename = if (filename.isBlank()) "partner_selection.json" else filename
          val f = cacheFileFor(safeFilename)
          if (f == null) {
            Log.e("PARTNER_SHARE", "Filename resolves outside cache directory")
            return
          }
          FileOutputStream(f).use { it.write(jsonPayload.toByteArray(Charsets.UTF_8)) }

          val authority = "com.eldavik.gallery.fileprovider"
          val uri = FileProvider.getUriForFile(this@GalleryActivity, authority, f)

          val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("partner", uri)
            putExtra(Intent.EXTRA_TEXT, "SELECTO AI GALLERY™ Partner selection file")
          }
          // Only the chooser launch is posted to the UI thread; the file write and URI creation
          // happen on the bridge thread.
          runOnUiThread {
            try {
              startActivity(Intent.createChooser(share, "Share partner selection"))
            } catch (e: Exception) {
              Log.e("PARTNER_SHARE", "Share failed: ${e.message}")
            }
          }
        } catch (e: Exception) {
          Log.e("PARTNER_SHARE", "Failed to share partner JSON: ${e.message}")
        }
      }

      @android.webkit.JavascriptInterface
      fun requestPartnerImport() {
        runOnUiThread {
          try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
              addCategory(Intent.CATEGORY_OPENABLE)
              type = "application/json"
              putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/json", "*/*"))
            }
            startActivityForResult(intent, PARTNER_IMPORT_REQUEST)
          } catch (e: Exception) {
            Log.e("PARTNER_IMPORT", "Failed to start file picker: ${e.message}")
          }
        }
      }
    }, "Android")

    val url = intent.getStringExtra("uri")
    // A missing "uri" extra leaves this null, and the activity finishes after the clients are set
    // up.
    val startUri = if (url != null) Uri.parse(url) else null

    setContentView(web)

    web.webViewClient = object : WebViewClient() {
      // Returning true stops the WebView from loading the link, because openExternalUrl hands it
      // to another app instead. Other URLs fall back to the default handling.
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val urlStr = request?.url?.toString() ?: return false
        Log.d("SELECTO_EXTERNAL", "shouldOverrideUrlLoading: $urlStr")
        try {
          if (isSocialUrl(urlStr)) {
            Log.d("SELECTO_EXTERNAL", "Intercepted social URL: $urlStr")
            openExternalUrl(urlStr)
            return true
          }
        } catch (e: Exception) {
          Log.d("SELECTO_EXTERNAL", "Error checking URL: ${e.message}")
        }
        return super.shouldOverrideUrlLoading(view, request)
      }

      // Older Android versions call this String overload instead of the request overload. It
      // applies the same social-link rule, without the try block.
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false
        Log.d("SELECTO_EXTERNAL", "shouldOverrideUrlLoading(deprecated): $url")
        if (isSocialUrl(url)) {
          openExternalUrl(url)
          return true
        }
        return super.shouldOverrideUrlLoading(view, url)
      }

      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        // Both flags are cleared here so the next document gets its own injections.
        super.onPageStarted(view, url, favicon)
        // Progress can be reported before the new document commits, and an injection made then is
        // lost with the old document.
        startupCssInjected = false
        zoomPatchInjected = false
      }

      // If onProgressChanged already injected in this document, the two calls below do nothing
      // because of their flags.
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)


        // Inject startup CSS and the fullscreen zoom patch once the page is loaded.
        injectStartupCssIfNeeded()
        injectFullscreenZoomPatchIfNeeded()

        try {
          // Replaces the page's partner export and import functions with versions that call the
          // Android bridge, and keeps the old functions as fallbacks. It only runs when
          // buildPartnerSelectionExport is defined, and it runs again on every onPageFinished.
          web.evaluateJavascript(
            """
                        (function(){
                            if (typeof buildPartnerSelectionExport !== 'function') return;
                            window._original_downloadPartnerSelectionJson = window.downloadPartnerSelectionJson;
                            window.downloadPartnerSelectionJson = function() {
                                try {
                                    const payload = buildPartnerSelectionExport();
                                    const fname = sanitizePartnerJsonFilename();
                                    if (window.Android && typeof window.Android.sharePartnerSelection === 'function') {
                                        window.Android.sharePartnerSelection(JSON.stringify(payload), fname);
                                        return;
                                    }
                                    // fallback to original behavior
                                    if (typeof window._original_downloadPartnerSelectionJson === 'function') window._original_downloadPartnerSelectionJson();
                                } catch(e) { console.error(e); }
                            };
                            window._original_triggerPartnerSelectionImport = window.triggerPartnerSelectionImport;
                            window.triggerPartnerSelectionImport = function() {
                                try {
                                    if (window.Android && typeof window.Android.requestPartnerImport === 'function') {
                                        window.Android.requestPartnerImport();
                                        return;
                                    }
                                    if (typeof window._original_triggerPartnerSelectionImport === 'function') window._original_triggerPartnerSelectionImport();
                                } catch(e) { console.error(e); }
                            };
                        })();
                    """, null
          )
        } catch (e: Exception) {
          Log.e("PARTNER_BRIDGE", "Failed to inject partner bridge: ${e.message}")
        }
      }
    }

    // Support window.open / new-window flows by handling onCreateWindow in our WebChromeClient
    web.webChromeClient = object : android.webkit.WebChromeClient() {
      // Gives window.open a new full-size WebView that has only JavaScript and DOM storage
      // enabled. Its client returns true for every navigation: social hosts go to openExternalUrl,
      // and any other URL is loaded with loadUrl in that same popup view.
      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: android.os.Message?): Boolean {
        try {
          val newWebView = WebView(this@GalleryActivity)
          newWebView.settings.javaScriptEnabled = true
          newWebView.settings.domStorageEnabled = true
          newWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
              val urlStr = request?.url?.toString() ?: return false
              Log.d("SELECTO_EXTERNAL", "onCreateWindow intercepted URL: $urlStr")
              if (isSocialUrl(urlStr)) {
                openExternalUrl(urlStr)
              } else {
                // Load in same WebView if not social
                try { runOnUiThread { view?.loadUrl(urlStr) } } catch (e: Exception) {}
              }
              return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
              if (url == null) return false
              Log.d("SELECTO_EXTERNAL", "onCreateWindow intercepted (deprecated) URL: $url")
              if (isSocialUrl(url)) {
                openExternalUrl(url)
              } else {
                try { runOnUiThread { view?.loadUrl(url) } } catch (e: Exception) {}
              }
              return true
            }
          }

          // When the message carries no WebViewTransport, the method returns false before any view
          // is added, so the request is refused.
          val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
          // The popup is shown over the gallery page.
          addContentView(newWebView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
          // The transport has to hold the new view before sendToTarget, because sending the
          // message is what makes the WebView load the popup into it.
          transport.webView = newWebView
          resultMsg.sendToTarget()
          return true
        } catch (e: Exception) {
          Log.d("SELECTO_EXTERNAL", "onCreateWindow error: ${e.message}")
        }
        return false
      }

      // The zoom patch is attempted from 10 percent progress and the CSS from 25 percent. If the
      // first report is already at 30, both are injected in the same call.
      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Injects during loading so the patch and CSS take effect before onPageFinished. Later
        // calls in the same document are no-ops because of the flags.
        if (newProgress >= 10) {
          injectFullscreenZoomPatchIfNeeded()
        }
        if (newProgress >= 25) {
          injectStartupCssIfNeeded()
        }
      }
    }

    if (startUri != null) {
      Log.d("SELECTO_REOPEN_AUDIT", "FINAL_WEBVIEW_SOURCE=$startUri")
      web.loadUrl(startUri.toString())
    } else {
      finish()
    }
  }


  /**
   * Canonical paths resolve ".." and symbolic links before the prefix check. Requiring the
   * separator after the base rejects the cache directory itself and sibling folders whose names
   * only start with the same text. A name such as "a/b.zip" passes, but the write fails if folder
   * a does not exist.
   */
  private fun cacheFileFor(name: String): File? {
    val base = cacheDir.canonicalFile
    val f = File(base, name).canonicalFile
    return if (f.path.startsWith(base.path + File.separator)) f else null
  }

  /**
   * The flag is set before the try, so a failed attempt is not retried for this document. Errors
   * inside the script stay in the page and are not seen by the catch below.
   */
  private fun injectStartupCssIfNeeded() {
    if (startupCssInjected) return
    startupCssInjected = true

    try {
      val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
      // The system status_bar_height dimension is used when it exists; otherwise the fallback is
      // 24 px.
      val statusBarHeight = if (resId > 0) resources.getDimensionPixelSize(resId) else 24
      // The top padding is the status bar height minus 12 dp, and never below zero. For example,
      // 72 px at density 3 gives 72 - 36 = 36 px, while the 24 px fallback at density 3 gives 0.
      val safeTop = maxOf(0, statusBarHeight - (12 * resources.displayMetrics.density).toInt())
      val safeTopPx = "${safeTop}px"
      val css = """
                (function(){
                    var s=document.createElement('style');
                    s.innerHTML = ':root{--safe-top:${safeTopPx}} body{padding-top:var(--safe-top,0px)!important;box-sizing:border-box;} .expiry-banner{position:relative !important; top:auto !important; left:0; right:0; width:100%; box-sizing:border-box; display:inline-flex !important; align-items:center; justify-content:center; z-index:1 !important;}';
                    document.head.appendChild(s);
                })();
            """.trimIndent()
      web.evaluateJavascript(css, null)
    } catch (e: Exception) {
      // ignore
    }
  }

    /**
     * Installs touch zoom on the element with id fsImage. Double-tap within 300 ms toggles between
     * scale 1 and 2. A pinch sets the scale to startScale times the current distance divided by
     * the start distance, clamped to 1 to 4; a 100 to 250 pixel pinch from 1 gives 2.5, and 100 to
     * 500 gives 4. One-finger panning only works above scale 1. The listeners are non-passive so
     * preventDefault can stop page scrolling.
     */
    private fun injectFullscreenZoomPatchIfNeeded() {
        if (zoomPatchInjected) return
        zoomPatchInjected = true

        // The window flag keeps the script from installing twice in one document. A
        // MutationObserver rebinds and reapplies when fsImage appears or its src changes, and a
        // new src resets the zoom. Clicks on the rotate buttons reapply after a zero-delay
        // timeout, so the rotation from FS_ROTATION is included after the page's own handler runs.
        web.evaluateJavascript(
                """
(function(){
  if (window.__SELECTO_ANDROID_FS_ZOOM__) return;
  window.__SELECTO_ANDROID_FS_ZOOM__ = true;
  var state = { scale: 1, tx: 0, ty: 0, pinchStart: 0, startScale: 1, lastX: 0, lastY: 0, lastTap: 0, lastSrc: '' };
  var MIN_SCALE = 1, MAX_SCALE = 4;
  function clamp(v,a,b){ return Math.max(a, Math.min(b, v)); }
  function rotation(){
    if (typeof window.FS_ROTATION !== 'undefined') return window.FS_ROTATION;
    return 0;
  }
  function apply(){
    var img = document.getElementById('fsImage');
    if (!img) return;
    if (img.src && img.src !== state.lastSrc) {
      state.lastSrc = img.src;
      state.scale = 1; state.tx = 0; state.ty = 0;
    }
    img.style.transform = 'translate(' + state.tx + 'px,' + state.ty + 'px) scale(' + state.scale + ') rotate(' + rotation() + 'deg)';
    img.style.transition = (state.scale === 1 && state.tx === 0 && state.ty === 0) ? 'transform 0.2s ease' : 'none';
  }
  window.__resetFsZoom = function(){ state.scale = 1; state.tx = 0; state.ty = 0; apply(); };
  function bind(img){
    if (!img || img.__selectoZoomBound) return;
    img.__selectoZoomBound = true;
    img.style.touchAction = 'none';
    img.addEventListener('touchstart', function(e){
      if (e.touches.length === 1) {
        state.lastX = e.touches[0].clientX;
        state.lastY = e.touches[0].clientY;
        var now = Date.now();
        if (now - state.lastTap < 300) {
          if (state.scale > 1) { state.scale = 1; state.tx = 0; state.ty = 0; }
          else { state.scale = 2; }
          apply();
          e.preventDefault();
        }
        state.lastTap = now;
      } else if (e.touches.length === 2) {
        var dx = e.touches[0].clientX - e.touches[1].clientX;
        var dy = e.touches[0].clientY - e.touches[1].clientY;
        state.pinchStart = Math.hypot(dx, dy);
        state.startScale = state.scale;
        e.preventDefault();
      }
    }, { passive: false });
    img.addEventListener('touchmove', function(e){
      if (e.touches.length === 1 && state.scale > 1) {
        var nx = e.touches[0].clientX, ny = e.touches[0].clientY;
        state.tx += nx - state.lastX;
        state.ty += ny - state.lastY;
        state.lastX = nx; state.lastY = ny;
        apply();
        e.preventDefault();
      } else if (e.touches.length === 2) {
        var dx = e.touches[0].clientX - e.touches[1].clientX;
        var dy = e.touches[0].clientY - e.touches[1].clientY;
        var dist = Math.hypot(dx, dy);
        if (state.pinchStart > 0) {
          state.scale = clamp(state.startScale * (dist / state.pinchStart), MIN_SCALE, MAX_SCALE);
          apply();
        }
        e.preventDefault();
      }
    }, { passive: false });
    img.addEventListener('touchend', function(e){
      if (e.touches.length === 0) {
        state.pinchStart = 0;
        state.startScale = state.scale;
      }
    });
  }
  function scan(){ bind(document.getElementById('fsImage')); apply(); }
  new MutationObserver(scan).observe(document.documentElement, { childList: true, subtree: true, attributes: true, attributeFilter: ['src'] });
  document.addEventListener('click', function(e){
    if (!e.target) return;
    var id = e.target.id || '';
    if (id === 'fsRotateLeft' || id === 'fsRotateRight') setTimeout(apply, 0);
  }, true);
  scan();
})();
""",
                null
        )
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the picker started by requestPartnerImport are handled here.
        if (requestCode == PARTNER_IMPORT_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                val uri = data.data
                if (uri != null) {
                    try {
                        contentResolver.openInputStream(uri)?.use { stream ->
                            val text = stream.readBytes().toString(Charsets.UTF_8)
                            // quick validation
                            var valid = false
                            try {
                                val obj = JSONObject(text)
                                // A file is accepted when it is a JSON object with a "cameras" key
                                // or with a "type" containing "partner" in any case. A top-level
                                // array parses in the fallback but never sets valid, so it is
                                // rejected as well.
                                if (obj.has("cameras")) valid = true
                                if (obj.has("type")) {
                                    val t = obj.optString("type")
                                    if (t.contains("partner", ignoreCase = true)) valid = true
                                }
                            } catch (e: Exception) {
                                // maybe array
                                try {
                                    org.json.JSONArray(text)
                                } catch (e2: Exception) {
                                }
                            }

                            if (!valid) {
                                runOnUiThread {
                                    web.evaluateJavascript("showPartnerSelectionStatus('Invalid JSON file selected', true);", null)
                                }
                                // Because use is inline, this return leaves onActivityResult
                                // entirely, and use still closes the stream.
                                return
                            }

                            // The raw text is quoted into a JavaScript string literal and parsed
                            // in the page. For example, {"a":1} is sent as
                            // JSON.parse("{\"a\":1}").
                            val js = "applyPartnerSelectionImport(JSON.parse(${JSONObject.quote(text)}));"
                            runOnUiThread { web.evaluateJavascript(js, null) }
                        }
                    } catch (e: Exception) {
                        Log.e("PARTNER_IMPORT", "Failed to read selected file: ${e.message}")
                        runOnUiThread { web.evaluateJavascript("showPartnerSelectionStatus('Could not read selected file', true);", null) }
                    }
                }
            } else {
                Log.d("PARTNER_IMPORT", "User cancelled import or no data returned")
            }
        }
    }

  override fun onPause() {
    super.onPause()
    // The page's current count is sent each time the activity leaves the foreground.
    syncSelectedCountToStore()
  }

  /**
   * The count is the number of checked inputs named "selected". When there are none, it is the sum
   * of selected_ids lengths over localStorage keys starting with "proofing_"; for example, two
   * such keys holding 2 and 3 ids give 5. The callback runs after onPause has returned. The result
   * arrives as JSON text, so a quoted number has its quotes removed, and null or anything that is
   * not a number becomes 0.
   */
  private fun syncSelectedCountToStore() {
    val id = galleryId ?: return
    web.evaluateJavascript(
      """(function(){
    try {
        var checked = document.querySelectorAll('input[name="selected"]:checked').length;
        if (checked > 0) return checked;
        var total = 0;
        for (var i = 0; i < localStorage.length; i++) {
            var key = localStorage.key(i);
            if (!key || key.indexOf('proofing_') !== 0) continue;
            try {
                var data = JSON.parse(localStorage.getItem(key) || '{}');
                if (Array.isArray(data.selected_ids)) total += data.selected_ids.length;
            } catch (e) {}
        }
        return total;
    } catch (e) {
        return 0;
    }
})()""".trimIndent()
    ) { value ->
      val selectedCount = value?.trim()?.removeSurrounding("\"")?.toIntOrNull() ?: 0
      GalleryStore.updateSelectedCount(this, id, selectedCount)
    }
  }

    /**
     * A host matches a listed domain exactly or as a subdomain. "m.facebook.com" matches, but
     * "notfacebook.com" does not, because a dot is required before the domain. URLs without a
     * host, or that fail to parse, give false.
     */
    fun isSocialUrl(urlStr: String): Boolean {
        try {
            val host = Uri.parse(urlStr).host?.lowercase(Locale.US) ?: return false
            val domains = listOf("instagram.com", "facebook.com", "youtube.com", "youtu.be", "wa.me", "whatsapp.com")
            for (d in domains) {
                if (host == d || host.endsWith(".$d")) return true
            }
        } catch (e: Exception) {
            Log.d("SELECTO_EXTERNAL", "isSocialUrl parse error: ${e.message}")
        }
        return false
    }

    /**
     * Tries the matching app packages first, then any app that handles the VIEW intent, and shows
     * a toast if nothing opens. FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
     */
    fun openExternalUrl(urlStr: String) {
        Log.d("SELECTO_EXTERNAL", "openExternalUrl: $urlStr")
        try {
            val u = Uri.parse(urlStr)
            val host = u.host?.lowercase(Locale.US) ?: ""

            val primaryIntent = Intent(Intent.ACTION_VIEW, u).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            fun tryLaunch(pkg: String): Boolean {
                try {
                    // Every attempt sets its package on the same intent object, which is why the
                    // generic attempt below clears it first.
                    primaryIntent.setPackage(pkg)
                    startActivity(primaryIntent)
                    Log.d("SELECTO_EXTERNAL", "Launched package $pkg for $urlStr")
                    return true
                } catch (e: Exception) {
                    Log.d("SELECTO_EXTERNAL", "Package $pkg not available: ${e.message}")
                    return false
                }
            }

            // This mapping uses contains, which is looser than the suffix test in isSocialUrl.
            // Hosts that match nothing get an empty list and go straight to the generic attempt.
            val packages = when {
                host.contains("instagram.com") -> listOf("com.instagram.android")
                host.contains("facebook.com") -> listOf("com.facebook.katana")
                host.contains("youtube.com") || host.contains("youtu.be") -> listOf("com.google.android.youtube")
                host.contains("wa.me") || host.contains("whatsapp.com") -> listOf("com.whatsapp", "com.whatsapp.w4b")
                else -> emptyList()
            }

            for (pkg in packages) {
                if (tryLaunch(pkg)) return
            }

            // Generic VIEW intent (will resolve browser or other apps)
            try {
                // Clearing the package lets the system pick a browser or any other handler for the
                // URL.
                primaryIntent.setPackage(null)
                startActivity(primaryIntent)
                Log.d("SELECTO_EXTERNAL", "Opened in default app/browser: $urlStr")
                return
            } catch (e: Exception) {
                Log.e("SELECTO_EXTERNAL", "Failed to open external URL: ${e.message}")
                Toast.makeText(this, "Unable to open external link.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("SELECTO_EXTERNAL", "openExternalUrl unexpected error: ${e.message}")
        }
    }
}
