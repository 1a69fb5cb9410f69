package com.eldavik.gallery

import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Small gallery files for the tests, served under content URIs. */
object Galleries {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * FileProvider keeps its paths in a static cache, which outlives the files directory of one
     * test in Robolectric.
     */
    fun clearFileProviderCache() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    fun html(photos: Int, script: String = """{"gallery_id":"g1"}"""): String =
        "<html><body>" + "<input type=\"checkbox\" name=\"selected\">".repeat(photos) +
            "<script id=\"selecto-verification\">$script</script></body></html>"

    /** A file shared by another app: readable only while the share lasts. */
    fun shared(name: String, body: String): Uri = serve("content://com.whatsapp.provider.media/item/$name", body)

    /** A document that the system picker returned. */
    fun document(name: String, body: String): Uri =
        serve("content://com.android.providers.downloads.documents/document/$name", body)

    fun serve(uriString: String, vararg bodies: String): Uri {
        val uri = Uri.parse(uriString)
        var reads = 0
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            ByteArrayInputStream(bodies[minOf(reads++, bodies.size - 1)].toByteArray())
        }
        return uri
    }

    fun read(uriString: String): String = app.contentResolver.openInputStream(Uri.parse(uriString))!!.use {
        it.readBytes().decodeToString()
    }
}
