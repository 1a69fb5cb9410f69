/*
 * Tests GalleryActivity under Robolectric through its WebView: the page bridge named Android, the
 * WebViewClient and WebChromeClient, the share and view intents it sends, and the selected count
 * it saves to GalleryStore. Helpers find the WebView as the first child of the content view and
 * call bridge methods by reflection, as page script would. They read the last JavaScript the
 * activity evaluated, which is how the page hears results. Fallback tests turn on activity
 * checking and register fake activities, so only those intents resolve.
 */
package com.eldavik.gallery

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.eldavik.gallery.Galleries.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {
    private val pageUri = "content://com.eldavik.gallery.fileprovider/galleries/g.html"
    /**
     * Bytes that the share must deliver unchanged.
     */
    private val zip = byteArrayOf(80, 75, 3, 4, 20, 0)
    /**
     * Builds a data URL, a media-type header and a comma followed by Base64, which is the form
     * onSelectionReadyData receives.
     */
    private val dataUrl = "data:application/zip;base64," + Base64.encodeToString(zip, Base64.NO_WRAP)

    /**
     * Clears FileProvider's path cache so that each test uses its own files directory.
     */
    @Before
    fun setUp() = Galleries.clearFileProviderCache()

    /**
     * setup takes the activity through create, start and resume, so the WebView has already loaded
     * the uri extra.
     */
    private fun open(uri: String? = pageUri, galleryId: String? = null): ActivityController<GalleryActivity> {
        val intent = Intent(app, GalleryActivity::class.java).putExtra("uri", uri).putExtra("galleryId", galleryId)
        return Robolectric.buildActivity(GalleryActivity::class.java, intent).setup()
    }

    private fun web(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun script(activity: Activity): String? = shadowOf(web(activity)).lastEvaluatedJavascript

    /** Calls the page's "Android" bridge as a page script would. */
    private fun bridge(activity: Activity, method: String, vararg args: String) {
        val bridge = shadowOf(web(activity)).getJavascriptInterface("Android")
        // Takes the first public method with that name, so bridge method names must not be
        // overloaded. Every argument is passed as a String.
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The exact script the activity evaluates to report a share result: the status in single
     * quotes, the message in double quotes.
     */
    private fun shareResult(status: String, message: String) =
        "if(window.onSelectionShareResult) window.onSelectionShareResult('$status', \"$message\");"

    private fun install(pkg: String, filter: IntentFilter) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // Implicit intents resolve only to filters with the default category, so it is added to
        // every fake filter.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * A minimal main-frame GET with a user gesture, which is all shouldOverrideUrlLoading reads
     * here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsItsUriAndClosesWithoutOne() {
        assertEquals(pageUri, shadowOf(web(open().get())).lastLoadedUrl)
        // Without a uri extra the activity finishes at once.
        assertTrue(open(uri = null).get().isFinishing)
    }

    @Test
    fun zipSelectionGoesToWhatsAppAndThePageHearsOnItsUiThread() {
        val activity = open().get()
        // The bridge is called off the main thread. No result script appears until the main looper
        // runs, which shows the reply is posted to the UI thread.
        Thread { bridge(activity, "onSelectionReadyData", "selection.zip", dataUrl) }.apply { start(); join() }
        assertNull(script(activity))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shareResult("success", "WhatsApp opened. Please send the selection to Studio."), script(activity))

        // The zip is written out, shared through the app's FileProvider and aimed at a single
        // package.
        val sent = nextStarted()!!
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("application/zip", sent.type)
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.eldavik.gallery.fileprovider", stream.authority)
        assertTrue(zip.contentEquals(app.contentResolver.openInputStream(stream)!!.readBytes()))
    }

    @Test
    fun zipSelectionFallsBackToWhatsAppBusinessThenAChooser() {
        // With neither messaging package installed, only the chooser resolves. Once the business
        // package with a send filter for zip is added, it is chosen over the chooser.
        shadowOf(app).checkActivities(true)
        install("android.chooser", IntentFilter(Intent.ACTION_CHOOSER))
        val activity = open().get()
        bridge(activity, "onSelectionReadyData", "selection.zip", dataUrl)
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)

        install("com.whatsapp.w4b", IntentFilter(Intent.ACTION_SEND, "application/zip"))
        bridge(activity, "onSelectionReadyData", "selection.zip", dataUrl)
        assertEquals("com.whatsapp.w4b", nextStarted()!!.`package`)
    }

    @Test
    fun badZipDataTellsThePageTheError() {
        val activity = open().get()
        // A URL with no comma, a payload that is not valid Base64, and a name that leaves the save
        // directory each fail at a different step with their own message. None of them starts an
        // activity.
        val cases = listOf(
            Triple("a.zip", "no comma", "Invalid ZIP data format"),
            Triple("a.zip", "data:application/zip;base64,A", "Failed to decode ZIP data"),
            Triple("../shared_prefs/a.zip", dataUrl, "Failed to save ZIP file")
        )
        for ((name, url, message) in cases) {
            bridge(activity, "onSelectionReadyData", name, url)
            assertEquals(shareResult("error", message), script(activity))
        }
        assertNull(nextStarted())
    }

    @Test
    fun partnerSelectionIsSharedAsJson() {
        // The JSON goes into partner_selection.json, offered through a chooser around a send
        // intent, with the file content unchanged.
        bridge(open().get(), "sharePartnerSelection", """{"cameras":[]}""", " ")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/json", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(stream.path!!.endsWith("/partner_selection.json"))
        assertEquals("""{"cameras":[]}""", Galleries.read(stream.toString()))
    }

    @Test
    fun pickedPartnerFileReachesThePageOnlyWhenValid() {
        val activity = open().get()
        // Each pick asks the activity to open its picker, serves the JSON under a URI unique to
        // that text, and feeds the result back.
        fun pick(resultCode: Int, json: String?) {
            bridge(activity, "requestPartnerImport")
            val data = json?.let { Intent().setData(Galleries.serve("content://picker/${it.hashCode()}.json", it)) }
            shadowOf(activity).receiveResult(nextStarted()!!, resultCode, data)
        }
        pick(Activity.RESULT_OK, """{"type":"Partner-Selection"}""")
        // A JSON object with a type reaches the page as an escaped string literal that the page
        // parses.
        assertEquals("""applyPartnerSelectionImport(JSON.parse("{\"type\":\"Partner-Selection\"}"));""", script(activity))
        pick(Activity.RESULT_CANCELED, null)
        // A cancelled pick evaluates nothing, so the last script is still the earlier import call.
        assertTrue(script(activity)!!.startsWith("applyPartnerSelectionImport"))
        // An array and an object without a type are both rejected with the same status script.
        for (invalid in listOf("[1,2]", """{"title":"x"}""")) {
            pick(Activity.RESULT_OK, invalid)
            assertEquals("showPartnerSelectionStatus('Invalid JSON file selected', true);", script(activity))
        }
    }

    @Test
    fun socialLinksLeaveTheWebViewAndPopupsGetTheirOwn() {
        val activity = open().get()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        val instagram = "https://m.instagram.com/studio"
        // A link to a subdomain of the social site goes to that site's app and stays out of the
        // WebView. A host that only ends in the same letters stays in the WebView and starts
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request(instagram)))
        assertEquals("com.instagram.android", nextStarted()!!.`package`)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://notinstagram.com/x")))
        assertNull(nextStarted())

        // Without the app, the browser takes the link.
        shadowOf(app).checkActivities(true)
        install("browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        assertTrue(client.shouldOverrideUrlLoading(web, request(instagram)))
        assertEquals(instagram, nextStarted()!!.dataString)

        // For a popup, the chrome client fills the transport with a new WebView added to the
        // content view. The popup's own client loads links inside the popup.
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        val popup = transport.webView
        assertSame(activity.findViewById(android.R.id.content), popup.parent)
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://example.com/terms")))
        assertEquals("https://example.com/terms", shadowOf(popup).lastLoadedUrl)
    }

    @Test
    fun zoomPatchAndCssAreInjectedIntoEachNewDocument() {
        val web = web(open().get())
        val chrome = shadowOf(web).webChromeClient
        // The first progress report injects the safe-area CSS.
        chrome.onProgressChanged(web, 25)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("--safe-top"))
        // Progress can come before the new document commits; the patch must then be injected again.
        shadowOf(web).webViewClient.onPageStarted(web, pageUri, null)
        // After a new page starts, even a lower progress value must inject the zoom patch again.
        chrome.onProgressChanged(web, 10)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__SELECTO_ANDROID_FS_ZOOM__"))
    }

    @Test
    fun selectedCountIsStoredOnPause() {
        GalleryStore.setActive(app, GalleryRecord("g1", "Wedding", pageUri, selectedCount = 1))
        val controller = open(galleryId = "g1")
        // Pausing asks the page for its selected count, and the test plays the page's answers to
        // that callback itself.
        controller.pause()
        val count = shadowOf(web(controller.get())).lastEvaluatedJavascriptCallback
        count.onReceiveValue("7")
        assertEquals(7, GalleryStore.loadActive(app)!!.selectedCount)
        // A null answer stores 0 rather than keeping the earlier 7.
        count.onReceiveValue("null")
        assertEquals(0, GalleryStore.loadActive(app)!!.selectedCount)
    }
}
