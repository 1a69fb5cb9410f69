/*
 * Drives MainActivity under Robolectric from the user's side: the home row from GalleryStore,
 * removal, shared and picked imports, the error panel with Retry and Back home, and the demo and
 * About buttons. Each step that starts an import is followed by StartApp.settle before the results
 * are checked. The last test calls the companion rules directly.
 */
package com.eldavik.gallery

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.eldavik.gallery.Galleries.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Galleries.clearFileProviderCache()

    /**
     * A plain main-action launch shows the home screen.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { StartApp.settle() }

    /**
     * A single-file HTML share with a stream extra, which reaches the import screen.
     */
    private fun share(uri: Uri) = launch(Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, uri))

    /**
     * Declared non-null, so it throws when nothing was started. Where no start is expected, the
     * tests read the shadow directly.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The list holds one row, so its first child is the gallery row.
     */
    private fun galleryRow(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.galleryList).getChildAt(0) as TextView

    /**
     * Fails unless the error panel is visible, then reads its message.
     */
    private fun errorMessage(activity: MainActivity): String {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.importErrorPanel).visibility)
        return activity.findViewById<TextView>(R.id.importErrorMessage).text.toString()
    }

    @Test
    fun homeShowsActiveGalleryAndTapOpensIt() {
        val uri = "content://com.android.providers.downloads.documents/document/7"
        // The row shows the name, then the photo and selected counts on a second line. A tap sends
        // the stored URI and id to GalleryActivity.
        GalleryStore.setActive(app, GalleryRecord("g1", "Wedding", uri, photoCount = 40, selectedCount = 12))
        val row = galleryRow(launch())
        assertEquals("Wedding\n40 photos · 12 selected", row.text.toString())

        row.performClick()
        val opened = nextStarted()
        assertEquals(GalleryActivity::class.java.name, opened.component!!.className)
        assertEquals(uri, opened.getStringExtra("uri"))
        assertEquals("g1", opened.getStringExtra("galleryId"))
    }

    @Test
    fun longPressAndYesRemovesGalleryAndItsCopy() {
        val copy = File(app.filesDir, "copy.html").apply { writeText("x") }
        // The record points at a local copy, which a confirmed removal must delete along with the
        // record.
        GalleryStore.setActive(app, GalleryRecord("g1", "Wedding", "content://a/b", htmlEntryPath = copy.path))
        val activity = launch()
        galleryRow(activity).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartApp.settle()

        assertNull(GalleryStore.loadActive(app))
        assertFalse(copy.exists())
        assertTrue(galleryRow(activity).text.startsWith("No gallery yet"))
    }

    @Test
    fun sharedGalleryOpensItsCopy() {
        share(Galleries.shared("Wedding.html", Galleries.html(2)))
        val opened = nextStarted()
        assertEquals(GalleryActivity::class.java.name, opened.component!!.className)
        // The copy is named from the cleaned stem Wedding plus an underscore, under the provider's
        // galleries path.
        assertTrue(opened.getStringExtra("uri")!!.startsWith("content://com.eldavik.gallery.fileprovider/galleries/Wedding_"))
        assertEquals(GalleryStore.loadActive(app)!!.id, opened.getStringExtra("galleryId"))
    }

    @Test
    fun invalidFileShowsItsErrorAndRetryRunsTheImportAgain() {
        // The first read serves an invalid page and later reads serve a valid one, so the first
        // import fails and Retry succeeds.
        val uri = Galleries.serve("content://com.whatsapp.provider.media/item/g.html", "<html></html>", Galleries.html(1))
        val activity = share(uri)
        assertEquals("This HTML file is not a valid SELECTO AI GALLERY.", errorMessage(activity))
        // Read directly because nextStarted would throw on null.
        assertNull(shadowOf(app).nextStartedActivity)

        activity.findViewById<View>(R.id.importRetry).performClick()
        StartApp.settle()
        assertEquals(GalleryActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun pickedFileIsImported() {
        val activity = launch()
        activity.findViewById<View>(R.id.selectGallery).performClick()
        val pick = nextStarted()
        // The picker result is imported as a document: it opens at its own URI and is stored as
        // download_html.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)

        val uri = Galleries.document("picked.html", Galleries.html(1))
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(uri))
        StartApp.settle()
        assertEquals(uri.toString(), nextStarted().getStringExtra("uri"))
        assertEquals("download_html", GalleryStore.loadActive(app)!!.sourceType)
    }

    @Test
    fun secondGalleryIsBlocked() {
        // A different active gallery makes the share fail with a message naming it. Back home
        // rebuilds the home screen showing that gallery.
        GalleryStore.setActive(app, GalleryRecord("g1", "Wedding", "content://a/b"))
        val activity = share(Galleries.shared("other.html", Galleries.html(1)))
        assertEquals(
            "\"Wedding\" is already open. Remove it on the home screen first.",
            errorMessage(activity)
        )
        activity.findViewById<View>(R.id.importBackHome).performClick()
        assertTrue(galleryRow(activity).text.startsWith("Wedding"))
    }

    @Test
    fun demoCardAndAboutButtonStartTheirActivities() {
        val activity = launch()
        activity.findViewById<View>(R.id.demoVideoCard).performClick()
        val demo = nextStarted()
        assertEquals(VideoPlayerActivity::class.java.name, demo.component!!.className)
        // The demo raw resource exists here, so the player starts with its id.
        assertEquals(R.raw.demo, demo.getIntExtra("video_res", 0))

        activity.findViewById<View>(R.id.aboutButton).performClick()
        assertEquals(AboutActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun importRules() {
        // Suffix checks ignore case and look only at the last extension.
        assertTrue(MainActivity.isHtmlFileName("Wedding.HTM"))
        assertFalse(MainActivity.isHtmlFileName("gallery.html.zip"))
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        assertFalse(MainActivity.isEphemeralShareUri(document))
        assertFalse(MainActivity.isEphemeralShareUri(Uri.parse("file:///sdcard/g.html")))
        // A send always copies, even from a document provider, and a view of a non-document
        // content URI copies too.
        assertTrue(MainActivity.shouldCreatePersistentCopy(Intent.ACTION_SEND, document))
        assertTrue(MainActivity.shouldCreatePersistentCopy(Intent.ACTION_VIEW, Uri.parse("content://com.whatsapp.provider.media/item/1")))
        assertEquals("My-Wedding__2024_", MainActivity.sanitizeGalleryFileStem("My-Wedding (2024).html"))
        assertEquals("gallery", MainActivity.sanitizeGalleryFileStem(".html"))
        // Upper-case tags and single quotes count, but selectedAll does not, so the result is 2.
        assertEquals(2, MainActivity.extractPhotoCountFromHtml("<INPUT type=checkbox name='selected'><input name=\"selected\" checked><input name=\"selectedAll\">"))
        // An unserved URI yields 0 instead of throwing.
        assertEquals(0, MainActivity.readHtmlPhotoCountFromUri(app, Uri.parse("content://missing/g.html")))
    }
}
