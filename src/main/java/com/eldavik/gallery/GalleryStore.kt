/*
 * Keeps gallery records as one JSON array string in private shared preferences, but treats the
 * store as holding a single active gallery. Reads go through loadAll. loadActive keeps only the
 * newest record and writes the trimmed list back, so any read through it can change storage.
 * Writers load the active record, check that it matches by id or URI, and replace the whole list
 * with one record through persist.
 */
package com.eldavik.gallery

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GalleryStore {
    private const val PREF = "selecto_galleries"
    private const val KEY_LIST = "galleries_json"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun loadAll(ctx: Context): List<GalleryRecord> {
        // No saved string means no galleries; any parse error, including one entry without
        // uriString, makes the whole load return an empty list.
        val raw = prefs(ctx).getString(KEY_LIST, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<GalleryRecord>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    GalleryRecord(
                        id = o.optString("id", UUID.randomUUID().toString()),
                        displayName = o.optString("displayName", "Gallery"),
                        uriString = o.getString("uriString"),
                        sourceType = o.optString("sourceType", "saf"),
                        archiveType = o.optString("archiveType", null),
                        htmlEntryPath = o.optString("htmlEntryPath", null),
                        folderUri = o.optString("folderUri", null),
                        studioName = o.optString("studioName", null),
                        photoCount = o.optInt("photoCount", 0),
                        selectedCount = o.optInt("selectedCount", 0),
                        expiryDate = o.optString("expiryDate", null),
                        createdTs = o.optLong("createdTs", System.currentTimeMillis())
                    )
                )
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    fun loadActive(ctx: Context): GalleryRecord? {
        val all = loadAll(ctx)
        if (all.isEmpty()) return null
        if (all.size == 1) return all[0]

        // For example, records created at 100 and 250 leave only the one created at 250 stored.
        val newest = all.maxByOrNull { it.createdTs } ?: all.last()
        persist(ctx, listOf(newest))
        return newest
    }

    fun hasActive(ctx: Context): Boolean = loadActive(ctx) != null

    fun setActive(ctx: Context, rec: GalleryRecord) {
        persist(ctx, listOf(rec))
    }

    /**
     * A record is stored only when nothing is active or when it matches the active one by id or
     * URI; otherwise the call changes nothing. On a match the active id is kept, and a
     * selectedCount of 0 keeps the old count, so an active count of 5 plus a new count of 0 stores
     * 5.
     */
    fun save(ctx: Context, rec: GalleryRecord) {
        val active = loadActive(ctx)
        if (active == null) {
            setActive(ctx, rec)
        } else if (active.id == rec.id || active.uriString == rec.uriString) {
            setActive(
                ctx,
                rec.copy(
                    id = active.id,
                    selectedCount = if (rec.selectedCount > 0) rec.selectedCount else active.selectedCount
                )
            )
        }
    }

    /**
     * Only the active gallery with the same URI is updated, and negative counts are stored as 0.
     */
    fun updatePhotoCount(ctx: Context, uriString: String, photoCount: Int) {
        val active = loadActive(ctx) ?: return
        if (active.uriString != uriString) return
        setActive(ctx, active.copy(photoCount = photoCount.coerceAtLeast(0)))
    }

    fun updateSelectedCount(ctx: Context, id: String, selectedCount: Int) {
        val active = loadActive(ctx) ?: return
        if (active.id != id) return
        setActive(ctx, active.copy(selectedCount = selectedCount.coerceAtLeast(0)))
    }

    /**
     * Uses loadAll, so removing one id leaves any other stored records in place.
     */
    fun remove(ctx: Context, id: String) {
        val all = loadAll(ctx).filterNot { it.id == id }
        persist(ctx, all)
    }

    private fun persist(ctx: Context, list: List<GalleryRecord>) {
        val arr = JSONArray()
        list.forEach { r ->
            val o = JSONObject()
            o.put("id", r.id)
            o.put("displayName", r.displayName)
            o.put("uriString", r.uriString)
            o.put("sourceType", r.sourceType)
            if (r.archiveType != null) o.put("archiveType", r.archiveType)
            if (r.htmlEntryPath != null) o.put("htmlEntryPath", r.htmlEntryPath)
            if (r.folderUri != null) o.put("folderUri", r.folderUri)
            if (r.studioName != null) o.put("studioName", r.studioName)
            o.put("photoCount", r.photoCount)
            o.put("selectedCount", r.selectedCount)
            if (r.expiryDate != null) o.put("expiryDate", r.expiryDate)
            o.put("createdTs", r.createdTs)
            arr.put(o)
        }
        // apply writes to disk asynchronously, but later reads in this process see the new string
        // at once.
        prefs(ctx).edit().putString(KEY_LIST, arr.toString()).apply()
    }
}
