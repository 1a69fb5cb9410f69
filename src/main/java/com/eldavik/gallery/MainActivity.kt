/*
 * Runs the app's entry screen in one of two modes, chosen in onCreate by whether the launch intent
 * is a gallery import: a home screen listing the active gallery from GalleryStore, or an
 * import-progress screen. Imports come from shared or opened files and from the document picker
 * through onActivityResult. Both reach startImport, which runs GalleryImportPipeline on a worker
 * thread, forwards its progress to the UI thread and ends in showImportOutcome. That either opens
 * GalleryActivity or shows the error panel. The companion holds static rules that the tests call
 * directly: file-name checks, when to copy, stem cleaning and photo counting.
 */
package com.eldavik.gallery

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * The app's start: the home screen with the active gallery, and the import screen for galleries
 * that other apps share or open with this app.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Request code that onActivityResult matches, to tell this screen's picker result apart
         * from any other result.
         */
        private const val PICK_GALLERY_REQUEST = 1201
        // The same tail of the file that the import pipeline counts photos in.
        private const val PHOTO_SCAN_WINDOW = 4 * 1024 * 1024
        /**
         * Matches one whole input tag whose name attribute is exactly selected, in either quote
         * style and any letter case. The \b after input rejects longer tag names, and the quote
         * required right after selected rejects names such as selectedAll. Example: <INPUT
         * name='selected'> counts, but <input name="selectedAll"> does not.
         */
        private val SELECTION_INPUT_REGEX = Regex(
            """<input\b[^>]*\bname\s*=\s*["']selected["'][^>]*>""",
            RegexOption.IGNORE_CASE
        )

        /**
         * Checks only the last suffix, ignoring case, and lowercases with a fixed locale so the
         * device language can't change the result. Wedding.HTM is HTML; gallery.html.zip is not.
         */
        fun isHtmlFileName(name: String): Boolean {
            val lower = name.lowercase(Locale.US)
            return lower.endsWith(".html") || lower.endsWith(".htm")
        }

        /**
         * Compares the stored and incoming URI strings exactly. With no active gallery this
         * returns false.
         */
        fun isSameActiveGallery(active: GalleryRecord?, incomingUri: String): Boolean =
            active != null && active.uriString == incomingUri

        /**
         * True only when a gallery is active and the incoming URI differs from it. With
         * isSameActiveGallery, at most one of the two holds, and neither holds when nothing is
         * active.
         */
        fun shouldBlockSecondGalleryImport(active: GalleryRecord?, incomingUri: String): Boolean =
            active != null && active.uriString != incomingUri

        /**
         * A shared file is only readable while the share lasts, so it is copied. A document that
         * can be read again later, such as one the system picker returned, is not.
         */
        fun shouldCreatePersistentCopy(action: String?, uri: Uri): Boolean =
            action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE || isEphemeralShareUri(uri)

        /** A content URI that no document provider serves; its grant ends with the share. */
        fun isEphemeralShareUri(uri: Uri): Boolean =
            uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority?.endsWith(".documents") != true

        /**
         * Drops the last extension, keeping a name with no dot whole, then turns every character
         * other than ASCII letters, digits, underscore and hyphen into an underscore. Example: My
         * Trip.v2.html becomes My Trip.v2, then My_Trip_v2. The name .html leaves an empty stem,
         * which becomes gallery.
         */
        fun sanitizeGalleryFileStem(displayName: String): String =
            displayName.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "gallery" }

        /** Counts the page's photo selection checkboxes, `<input name="selected">`. */
        fun extractPhotoCountFromHtml(html: String): Int = SELECTION_INPUT_REGEX.findAll(html).count()

        /**
         * Streams the document and counts selection inputs only in its last PHOTO_SCAN_WINDOW
         * characters. Any exception, such as an unreadable URI, yields 0. A null stream also
         * yields 0, because the window then stays empty.
         */
        fun readHtmlPhotoCountFromUri(context: Context, uri: Uri): Int {
            return try {
                val window = StringBuilder()
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val len = input.read(buffer)
                        // read returns -1 at end of stream, and a zero-length read also ends the
                        // loop.
                        if (len <= 0) break
                        window.append(String(buffer, 0, len, Charsets.UTF_8))
                        // Trimming after each append keeps the builder at no more than the window
                        // plus one chunk. For example, a file of 6 Mi characters ends with only
                        // its last 4 Mi characters kept.
                        if (window.length > PHOTO_SCAN_WINDOW) {
                            window.delete(0, window.length - PHOTO_SCAN_WINDOW)
                        }
                    }
                }
                extractPhotoCountFromHtml(window.toString())
            } catch (_: Exception) {
                0
            }
        }
    }

    /**
     * Picks the mode once per launch: a plain launch or a recreated activity shows home, while a
     * fresh import intent goes straight to the progress screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen has handled its intent already.
        if (savedInstanceState != null || !GalleryImportPipeline.isIncomingGalleryImportIntent(intent)) {
            showHome()
            return
        }
        // Several files shared at once resolve to null: one gallery is imported at a time.
        val uri = GalleryImportPipeline.resolveIncomingUri(intent)
        // A null URI gets a toast and the home screen instead of an import.
        if (uri == null) {
            Toast.makeText(this, "Please share one gallery file.", Toast.LENGTH_LONG).show()
            showHome()
        } else {
            startImport(uri, intent.action)
        }
    }

    override fun onResume() {
        super.onResume()
        // GalleryActivity stores the selected count when it pauses.
        refreshGalleryList()
    }

    /**
     * Inflates the home layout and wires its three controls. startImport replaces this layout, so
     * returning home calls this again to rebuild the views and listeners.
     */
    private fun showHome() {
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.selectGallery).setOnClickListener {
            // The picker offers HTML documents only, and its result comes back through
            // onActivityResult under PICK_GALLERY_REQUEST.
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "text/html"
            }
            startActivityForResult(pick, PICK_GALLERY_REQUEST)
        }
        findViewById<View>(R.id.demoVideoCard).setOnClickListener {
            // The demo clip is looked up by name at run time. getIdentifier returns 0 when the raw
            // resource is absent, which leads to the toast instead of the player.
            val resId = resources.getIdentifier("demo", "raw", packageName)
            if (resId != 0) {
                startActivity(Intent(this, VideoPlayerActivity::class.java).putExtra("video_res", resId))
            } else {
                Toast.makeText(this, "Video not available.", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<View>(R.id.aboutButton).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        refreshGalleryList()
    }

    /**
     * Rebuilds the list as one row: either the empty hint, or the active gallery, which opens on
     * tap and offers removal on long press.
     */
    private fun refreshGalleryList() {
        // Absent while the import screen is shown.
        val list = findViewById<LinearLayout>(R.id.galleryList) ?: return
        list.removeAllViews()
        val row = TextView(this)
        row.textSize = 18f
        val active = GalleryStore.loadActive(this)
        if (active == null) {
            row.text = "No gallery yet. Open a gallery file or share one to this app."
        } else {
            // Example: a record named Wedding with 40 photos and 12 selected shows Wedding, then
            // 40 photos · 12 selected on a second line.
            row.text = "${active.displayName}\n${active.photoCount} photos · ${active.selectedCount} selected"
            row.setOnClickListener {
                // When the pipeline resolves no open source for the record, the stored URI string
                // is opened instead.
                openGallery(GalleryImportPipeline.resolveOpenSource(this, active) ?: active.uriString, active.id)
            }
            row.setOnLongClickListener {
                confirmRemove(active)
                true
            }
        }
        list.addView(row)
    }

    /**
     * Removal runs only from the positive button; Cancel just dismisses the dialog.
     */
    private fun confirmRemove(active: GalleryRecord) {
        AlertDialog.Builder(this)
            .setTitle("Remove gallery")
            .setMessage("Remove \"${active.displayName}\" from this device?")
            .setPositiveButton("Remove") { _, _ ->
                GalleryStore.remove(this, active.id)
                // Only a copied gallery has a local file path. A document opened in place has
                // none, so no file is deleted for it.
                active.htmlEntryPath?.let { File(it).delete() }
                refreshGalleryList()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * GalleryActivity loads the uri extra, and galleryId ties it to the stored record whose
     * selected count it saves.
     */
    private fun openGallery(source: String, galleryId: String?) {
        startActivity(
            Intent(this, GalleryActivity::class.java)
                .putExtra("uri", source)
                .putExtra("galleryId", galleryId)
        )
    }

    /**
     * Swaps in the progress layout and starts a new worker. Retry calls this method again with the
     * same URI and action, which rebuilds the layout before importing again. Back home calls
     * showHome.
     */
    private fun startImport(uri: Uri, action: String?) {
        setContentView(R.layout.activity_import_progress)
        val progress = findViewById<ProgressBar>(R.id.importProgress)
        val percent = findViewById<TextView>(R.id.importPercent)
        val status = findViewById<TextView>(R.id.importStatus)
        findViewById<View>(R.id.importRetry).setOnClickListener { startImport(uri, action) }
        findViewById<View>(R.id.importBackHome).setOnClickListener { showHome() }

        // Galleries are streamed and can be large, so the import runs off the UI thread.
        Thread {
            // The progress callback runs on the worker thread, so each view update is posted to
            // the UI thread. The views were looked up from this layout before the thread started.
            val outcome = GalleryImportPipeline.importIncomingGallery(applicationContext, uri, action) { pct, text ->
                runOnUiThread {
                    progress.progress = pct
                    percent.text = "$pct%"
                    status.text = text
                }
            }
            runOnUiThread { showImportOutcome(outcome) }
        }.start()
    }

    /**
     * OpenGallery returns to home and starts the gallery on top of it. The other outcomes keep the
     * progress screen and put their message in its error panel, where Retry and Back home remain.
     * As an expression with no else, the when must cover every ImportOutcome case.
     */
    private fun showImportOutcome(outcome: GalleryImportPipeline.ImportOutcome) {
        val message = when (outcome) {
            is GalleryImportPipeline.ImportOutcome.OpenGallery -> {
                // Back from the gallery returns to the home screen.
                showHome()
                openGallery(outcome.openSource, outcome.galleryId)
                return
            }
            is GalleryImportPipeline.ImportOutcome.BlockedActive ->
                "\"${outcome.active.displayName}\" is already open. Remove it on the home screen first."
            is GalleryImportPipeline.ImportOutcome.Failed -> outcome.message
        }
        findViewById<TextView>(R.id.importErrorMessage).text = message
        findViewById<View>(R.id.importErrorPanel).visibility = View.VISIBLE
    }

    /**
     * The suppression covers the deprecated result callback paired with startActivityForResult.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only an accepted picker result that carries a URI starts an import. A cancel, or a
        // result for another request code, is ignored.
        if (requestCode == PICK_GALLERY_REQUEST && resultCode == RESULT_OK && uri != null) {
            // Passing ACTION_OPEN_DOCUMENT as the action means shouldCreatePersistentCopy copies
            // the file only when its URI is not served by a document provider.
            startImport(uri, Intent.ACTION_OPEN_DOCUMENT)
        }
    }
}
