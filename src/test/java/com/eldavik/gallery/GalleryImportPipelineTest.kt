/*
 * Calls GalleryImportPipeline.importIncomingGallery directly, ignoring progress, and checks what
 * it leaves: the stored GalleryRecord, the copies under selecto_galleries in the files directory,
 * and the open source it returns. Shared files are copied and opened through FileProvider, while
 * picker documents open in place. Invalid files leave nothing behind, and an active gallery is
 * either reopened or blocks another.
 */
package com.eldavik.gallery

import android.content.Intent
import android.net.Uri
import com.eldavik.gallery.Galleries.app
import com.eldavik.gallery.GalleryImportPipeline.ImportOutcome
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryImportPipelineTest {
    /**
     * Empty while the copy directory does not exist.
     */
    private val copies get() = File(app.filesDir, "selecto_galleries").listFiles()?.toList().orEmpty()

    @Before
    fun setUp() = Galleries.clearFileProviderCache()

    /**
     * Defaults to a send action, so imports are copied unless a test passes another action.
     */
    private fun import(uri: Uri, action: String? = Intent.ACTION_SEND) =
        GalleryImportPipeline.importIncomingGallery(app, uri, action) { _, _ -> }

    @Test
    fun sharedGalleryIsCopiedAndOpensThroughFileProvider() {
        val html = Galleries.html(photos = 3)
        val opened = import(Galleries.shared("Wedding.html", html)) as ImportOutcome.OpenGallery

        val record = GalleryStore.loadAll(app).single()
        assertEquals(record.id, opened.galleryId)
        assertEquals("Wedding", record.displayName)
        assertEquals("whatsapp_share", record.sourceType)
        assertEquals(3, record.photoCount)
        assertEquals(copies.single().path, record.htmlEntryPath)
        assertTrue(opened.openSource, opened.openSource.startsWith("content://com.eldavik.gallery.fileprovider/"))
        assertEquals(html, Galleries.read(opened.openSource))
    }

    @Test
    fun documentOpensInPlaceWithoutCopy() {
        val uri = Galleries.document("gallery.html", Galleries.html(photos = 2))
        // A documents-provider URI opened with a view action is neither a send nor ephemeral, so
        // nothing is copied and the original URI is opened.
        val opened = import(uri, Intent.ACTION_VIEW) as ImportOutcome.OpenGallery

        assertEquals(uri.toString(), opened.openSource)
        assertEquals("download_html", GalleryStore.loadActive(app)!!.sourceType)
        assertTrue(copies.isEmpty())
    }

    @Test
    fun invalidFilesFailWithTheirMessagesAndLeaveNothing() {
        val invalid = "This HTML file is not a valid SELECTO AI GALLERY."
        // A file with no verification script, a script without the expected keys, and a non-HTML
        // name each fail. None of them leaves a copy or an active record.
        val cases = mapOf(
            Galleries.shared("noscript.html", "<html><input name=\"selected\"></html>") to invalid,
            Galleries.shared("nokeys.html", Galleries.html(1, script = """{"title":"x"}""")) to invalid,
            Galleries.shared("photo.jpg", Galleries.html(1)) to "This file is not a supported HTML gallery."
        )
        for ((uri, message) in cases) {
            assertEquals(message, (import(uri) as ImportOutcome.Failed).message)
        }
        assertTrue(copies.isEmpty())
        assertNull(GalleryStore.loadActive(app))
    }

    @Test
    fun activeGalleryReopensAndBlocksASecondOne() {
        // Read again on reopen, the file now counts two photos.
        val uri = Galleries.serve("content://com.whatsapp.provider.media/item/a.html", Galleries.html(0), Galleries.html(2))
        val first = import(uri) as ImportOutcome.OpenGallery
        val record = GalleryStore.loadActive(app)!!

        // Importing the same URI again returns an equal outcome and updates the stored photo count
        // from the fresh read, without a second copy.
        assertEquals(first, import(uri))
        assertEquals(listOf(record.copy(photoCount = 2)), GalleryStore.loadAll(app))
        assertEquals(1, copies.size)

        // A different URI while a gallery is active is blocked, names the active gallery and
        // copies nothing.
        val blocked = import(Galleries.shared("b.html", Galleries.html(1))) as ImportOutcome.BlockedActive
        assertEquals(record.id, blocked.active.id)
        assertEquals(1, copies.size)
    }
}
