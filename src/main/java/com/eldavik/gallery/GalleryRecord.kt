/*
 * Holds one gallery's saved state; GalleryStore writes each field to JSON, leaves out null
 * optional fields and reads missing ones back as these defaults.
 */
package com.eldavik.gallery

data class GalleryRecord(
    val id: String,
    val displayName: String,
    val uriString: String,
    val sourceType: String = "saf",
    val archiveType: String? = null,
    val htmlEntryPath: String? = null,
    val folderUri: String? = null,
    val studioName: String? = null,
    val photoCount: Int = 0,
    val selectedCount: Int = 0,
    val expiryDate: String? = null,
    val createdTs: Long = System.currentTimeMillis()
)
