package com.eldavik.gallery

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

/**
 * Streaming, low-memory import pipeline for shared HTML galleries.
 *
 * The gallery is read chunk by chunk (256 KB buffers). The same pass copies it to
 * device storage when a copy is kept and looks for the `selecto-verification`
 * script, keeping only bounded rolling text windows — the whole HTML file is
 * never held in memory.
 */
object GalleryImportPipeline {

    private const val TAG = "SELECTO_IMPORT"
    private const val PERSISTENT_GALLERY_DIR = "selecto_galleries"

    data class GalleryMetadata(
        val displayName: String,
        val mimeType: String,
        val sizeBytes: Long
    )

    sealed class ImportOutcome {
        /** Open the given source as the active gallery. */
        data class OpenGallery(val openSource: String, val galleryId: String?) : ImportOutcome()

        /** A different gallery is already active. */
        data class BlockedActive(val active: GalleryRecord) : ImportOutcome()

        /** Validation/copy failed; user-facing message. */
        data class Failed(val message: String) : ImportOutcome()
    }

    private data class HtmlValidationResult(
        val valid: Boolean,
        val reason: String,
        val bytesRead: Long,
        val photoCount: Int = 0
    )

    private data class CopyValidateResult(
        val localPath: String?,
        val validation: HtmlValidationResult
    )

    fun isIncomingGalleryImportAction(action: String?, uriScheme: String? = null): Boolean {
        return when (action) {
            Intent.ACTION_SEND_MULTIPLE,
            Intent.ACTION_SEND -> true
            // VIEW only counts for content or file URIs. Any SEND action counts regardless of
            // scheme.
            Intent.ACTION_VIEW -> uriScheme == "content" || uriScheme == "file"
            else -> false
        }
    }

    fun isIncomingGalleryImportIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        // Falls back to the EXTRA_STREAM scheme when the intent carries no data URI.
        val scheme = intent.data?.scheme ?: (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.scheme
        return isIncomingGalleryImportAction(intent.action, scheme)
    }

    fun resolveIncomingUri(intent: Intent?): Uri? {
        if (intent == null) return null
        return if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            // More than one shared item yields null rather than picking one. An empty or missing
            // list also yields null.
            uris?.takeIf { it.size <= 1 }?.firstOrNull()
        } else {
            intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }
    }

    fun readGalleryMetadata(context: Context, uri: Uri): GalleryMetadata {
        var displayName = uri.lastPathSegment ?: "Gallery.html"
        // -1 marks an unknown size. It stays -1 when the provider has no SIZE column, and percent
        // progress is then not computed.
        var sizeBytes = -1L
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) cursor.getString(nameIndex)?.let { displayName = it }
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0) sizeBytes = cursor.getLong(sizeIndex)
                }
            }
        } catch (_: Exception) {
            // keep defaults
        }
        val mimeType = try {
            context.contentResolver.getType(uri) ?: ""
        } catch (_: Exception) {
            ""
        }
        return GalleryMetadata(displayName, mimeType, sizeBytes)
    }

    /**
     * Main entry. Creates exactly ONE GalleryRecord and sets it active only after
     * a successful single import. [onProgress] reports 0..100 + status.
     */
    fun importIncomingGallery(
        context: Context,
        uri: Uri,
        incomingAction: String?,
        onProgress: (Int, String) -> Unit
    ): ImportOutcome {
        val meta = readGalleryMetadata(context, uri)
        val displayName = meta.displayName
        val mimeType = meta.mimeType

        // Generic or wildcard MIME types are let through here. The verification script check
        // decides later.
        val isHtml = MainActivity.isHtmlFileName(displayName) ||
            mimeType.lowercase(Locale.US).contains("html") ||
            mimeType.lowercase(Locale.US) == "application/octet-stream" ||
            mimeType.lowercase(Locale.US) == "*/*"
        if (!isHtml) {
            return ImportOutcome.Failed("This file is not a supported HTML gallery.")
        }

        onProgress(0, "Validating gallery…")

        // Already open? Just show it — do NOT copy, register, or count a new gallery.
        val current = GalleryStore.loadActive(context)
        val incomingUriStr = uri.toString()
        // Returns before any copy or new record, so reopening the active gallery never adds one.
        if (MainActivity.isSameActiveGallery(current, incomingUriStr)) {
            val openSource = resolveOpenSource(context, current!!)
                ?: current.uriString
            // Only a missing or zero count is refreshed, and it is read from the incoming URI.
            if (current.photoCount <= 0) refreshPhotoCountIfNeeded(context, uri, current)
            return ImportOutcome.OpenGallery(openSource, current.id)
        }

        // A different gallery is active and this import must not replace it.
        if (MainActivity.shouldBlockSecondGalleryImport(current, incomingUriStr)) {
            return ImportOutcome.BlockedActive(current!!)
        }

        val createPersistentCopy = MainActivity.shouldCreatePersistentCopy(incomingAction, uri)

        // One streaming pass: copy + validate together, or validate only when no copy is kept.
        val copyResult = if (createPersistentCopy) {
            copyGalleryWithValidation(context, uri, displayName, meta.sizeBytes, onProgress)
        } else {
            CopyValidateResult(
                null,
                validateSelectoHtmlGallery(context.contentResolver, uri)
            )
        }
        if (!copyResult.validation.valid) {
            return ImportOutcome.Failed(
                when (copyResult.validation.reason) {
                    "INVALID_EXTENSION" -> "Please share a .html or .htm gallery file."
                    "INVALID_STRUCTURE", "SELECTO_MARKER_NOT_FOUND" ->
                        "This HTML file is not a valid SELECTO AI GALLERY."
                    else -> "Unable to read the shared gallery file."
                }
            )
        }
        // The copy path reports 98 because copy progress stops at 97.
        onProgress(if (createPersistentCopy) 98 else 90, "Finalizing gallery…")

        val source = if (createPersistentCopy) {
            "whatsapp_share"
        } else {
            "download_html"
        }
        val galleryName = displayName
            .ifBlank { "Gallery.html" }
            .let { if (it.contains('.')) it.substringBeforeLast('.') else it }
        val photoCount = copyResult.validation.photoCount
        val localPath = copyResult.localPath
        if (createPersistentCopy && localPath == null) {
            return ImportOutcome.Failed("Unable to save the shared gallery on this device.")
        }

        // Create the single record and mark it active only now.
        val record = GalleryRecord(
            id = UUID.randomUUID().toString(),
            displayName = galleryName,
            uriString = incomingUriStr,
            sourceType = source,
            htmlEntryPath = localPath,
            folderUri = null,
            photoCount = photoCount
        )
        // The record becomes active only after validation (and the copy, when one is kept)
        // succeeded.
        GalleryStore.setActive(context, record)

        try {
            // Throws when the grant is not persistable. The import still completes using the
            // temporary grant.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: Exception) {
            // Temporary URI permission — fine for opening now.
        }

        // Falls back to the incoming URI string when no FileProvider URI or reusable stored URI is
        // available.
        val openSource = resolveOpenSource(context, record) ?: incomingUriStr
        onProgress(100, "Opening gallery…")
        return ImportOutcome.OpenGallery(openSource, record.id)
    }

    /**
     * Copy the source to app-owned storage AND validate it in ONE streaming pass.
     * Uses a 256 KB read buffer, searches the last 2 MB of decoded text for the
     * verification script until it is found, and keeps the last 4 MB for photo
     * counting. The copy always runs to the end of the stream.
     */
    private fun copyGalleryWithValidation(
        context: Context,
        uri: Uri,
        displayName: String,
        totalSize: Long,
        onProgress: (Int, String) -> Unit
    ): CopyValidateResult {
        val baseName = MainActivity.sanitizeGalleryFileStem(displayName)
        val outputDir = File(context.filesDir, PERSISTENT_GALLERY_DIR)
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            return CopyValidateResult(null, HtmlValidationResult(false, "COPY_FAILED", 0L))
        }
        // The random suffix keeps repeated imports of the same name from overwriting each other.
        val outFile = File(outputDir, "${baseName}_${UUID.randomUUID()}.html")

        // Non-greedy, so the body ends at the first closing script tag. DOT_MATCHES_ALL lets the
        // body span lines. Either quote style is accepted around the id.
        val scriptRegex = Regex(
            """<script[^>]*id=["']selecto-verification["'][^>]*>(.*?)</script>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        // Bytes written to disk so far; also drives progress.
        var bytesRead = 0L
        val markerWindow = StringBuilder() // last 2 MB, searched for the verification script
        val scanWindow = StringBuilder() // last 4 MB, used for photo counting

        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: run {
                    if (outFile.exists()) outFile.delete()
                    return CopyValidateResult(null, HtmlValidationResult(false, "UNREADABLE", 0L))
                }
            var marker: String? = null
            input.use { inStream ->
                FileOutputStream(outFile).use { outStream ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val len = inStream.read(buffer)
                        if (len <= 0) break
                        outStream.write(buffer, 0, len)
                        bytesRead += len

                        // Decoding is per chunk, so both windows are measured in UTF-16 chars, not
                        // bytes; for ASCII HTML one 256 KB read adds 262,144 chars.
                        val chunkText = String(buffer, 0, len, Charsets.UTF_8)
                        markerWindow.append(chunkText)
                        scanWindow.append(chunkText)
                        // Keeps only the newest 4 Mi chars. For example, after 17 full ASCII reads
                        // (4.25 MB) the oldest 256 KB is dropped, so photo counting sees only the
                        // tail of the file.
                        if (scanWindow.length > 4 * 1024 * 1024) {
                            scanWindow.delete(0, scanWindow.length - 4 * 1024 * 1024)
                        }
                        // Keeps only the newest 2 Mi chars (8 full reads). A verification script
                        // must fit wholly inside this window to be matched.
                        if (markerWindow.length > 2 * 1024 * 1024) {
                            markerWindow.delete(0, markerWindow.length - 2 * 1024 * 1024)
                        }

                        // Search only until the marker is found; copying continues.
                        if (marker == null) {
                            // The whole window is re-searched on every read until the first match.
                            // After that the search is skipped, but copying continues to the end
                            // of the stream.
                            scriptRegex.find(markerWindow.toString())?.let { match ->
                                marker = match.groupValues.getOrNull(1) ?: ""
                            }
                        }

                        if (totalSize > 0) {
                            // Example: totalSize 10 MB and bytesRead 2.5 MB give 25. The clamp
                            // keeps the value within 1..97 even if the reported size is smaller
                            // than the real stream, leaving 98 and 100 for the later steps.
                            val pct = ((bytesRead * 100L) / totalSize).toInt()
                            onProgress(pct.coerceIn(1, 97), "Preparing Gallery… Please wait")
                        } else if (bytesRead % (5 * 1024 * 1024) == 0L) {
                            onProgress(50, "Preparing Gallery… Please wait")
                        }
                    }
                }
            }

            // An empty stream still creates a zero-length file; it is removed and reported as
            // COPY_FAILED.
            if (!outFile.exists() || outFile.length() <= 0L) {
                outFile.delete()
                return CopyValidateResult(null, HtmlValidationResult(false, "COPY_FAILED", bytesRead))
            }

            val validation = buildValidationResult(marker, scanWindow.toString(), bytesRead)
            if (!validation.valid) {
                // A copy that fails validation is deleted, so no unverified file remains in app
                // storage.
                outFile.delete()
                return CopyValidateResult(null, validation)
            }
            return CopyValidateResult(outFile.absolutePath, validation)
        } catch (e: Exception) {
            Log.e(TAG, "copy_validate_failed uri=$uri reason=${e.message}", e)
            if (outFile.exists()) outFile.delete()
            return CopyValidateResult(null, HtmlValidationResult(false, "UNREADABLE", bytesRead))
        }
    }

    /**
     * Validate the source without copying it. Reading stops as soon as the
     * verification script is found.
     */
    private fun validateSelectoHtmlGallery(resolver: ContentResolver, uri: Uri): HtmlValidationResult {
        val scriptRegex = Regex(
            """<script[^>]*id=["']selecto-verification["'][^>]*>(.*?)</script>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        val markerWindow = StringBuilder() // last 2 MB, searched for the verification script
        val scanWindow = StringBuilder() // last 4 MB, used for photo counting
        var bytesRead = 0L

        return try {
            var marker: String? = null
            resolver.openInputStream(uri)?.use { inStream ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val len = inStream.read(buffer)
                    if (len <= 0) break
                    bytesRead += len

                    val chunkText = String(buffer, 0, len, Charsets.UTF_8)
                    markerWindow.append(chunkText)
                    scanWindow.append(chunkText)
                    if (scanWindow.length > 4 * 1024 * 1024) {
                        scanWindow.delete(0, scanWindow.length - 4 * 1024 * 1024)
                    }
                    if (markerWindow.length > 2 * 1024 * 1024) {
                        markerWindow.delete(0, markerWindow.length - 2 * 1024 * 1024)
                    }

                    // Stops at the first match, so scanWindow holds only text up to and including
                    // the script. Photo counting then sees no content after it.
                    val match = scriptRegex.find(markerWindow.toString()) ?: continue
                    marker = match.groupValues.getOrNull(1) ?: ""
                    break
                }
            }
            buildValidationResult(marker, scanWindow.toString(), bytesRead)
        } catch (_: Exception) {
            HtmlValidationResult(false, "UNREADABLE", bytesRead)
        }
    }

    /**
     * Prefer a FileProvider URI for the cached `htmlEntryPath`; without a usable
     * cached file, fall back to the stored URI unless it is an ephemeral share URI.
     */
    fun resolveOpenSource(context: Context, record: GalleryRecord): String? {
        val entry = record.htmlEntryPath?.let { File(it) }
        // A zero-length cached file is treated the same as a missing one.
        if (entry != null && entry.exists() && entry.length() > 0L) {
            return try {
                FileProvider.getUriForFile(
                    context,
                    "com.eldavik.gallery.fileprovider",
                    entry
                ).toString()
            } catch (_: Exception) {
                // A FileProvider failure returns null here instead of trying the stored URI.
                null
            }
        }
        // No usable cached file: reuse the stored URI unless it was only a temporary share.
        val parsed = Uri.parse(record.uriString)
        if (!MainActivity.isEphemeralShareUri(parsed)) return record.uriString
        return null
    }

    private fun buildValidationResult(
        scriptBody: String?,
        scannedHtml: String,
        bytesRead: Long
    ): HtmlValidationResult {
        // The count is taken even when validation fails, so the failed results carry it too.
        val photoCount = MainActivity.extractPhotoCountFromHtml(scannedHtml)

        if (scriptBody == null) {
            return HtmlValidationResult(false, "SELECTO_MARKER_NOT_FOUND", bytesRead, photoCount)
        }
        val body = scriptBody.lowercase(Locale.US)
        // Any one of these keys is enough. Lowercasing makes the check case-insensitive.
        val looksValid = body.contains("gallery_id") ||
            body.contains("verification_version") ||
            body.contains("integrity_signature") ||
            body.contains("software_version") ||
            body.contains("studio_name")
        if (!looksValid) {
            return HtmlValidationResult(false, "INVALID_STRUCTURE", bytesRead, photoCount)
        }
        return HtmlValidationResult(true, "VALID", bytesRead, photoCount)
    }

    private fun refreshPhotoCountIfNeeded(context: Context, uri: Uri, active: GalleryRecord) {
        val count = MainActivity.readHtmlPhotoCountFromUri(context, uri)
        // Only a positive count is stored, so a failed or empty read leaves the record unchanged.
        if (count > 0) GalleryStore.updatePhotoCount(context, active.uriString, count)
    }
}
