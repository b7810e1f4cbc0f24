/*
 * Keeps the workshop shelf as one JSON array string in private SharedPreferences, and decodes it
 * fresh on every read. Each mutating method reads the whole list through all(), hands it to a
 * Shelf function, and writes the result back with write(), so every change rewrites the full
 * shelf. The first read with no stored shelf moves an older single-draft entry onto it. Course
 * encoding and decoding are matched by key names, and decoding drops courses that fail
 * Shelf.usable.
 */
package com.soltazo.spinshift

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** A small shelf of courses under development, kept on the device. */
class DraftStore(context: Context) {
    private val prefs =
        context.getSharedPreferences("spinshift_workshop", Context.MODE_PRIVATE)

    fun all(): List<Draft> {
        val raw = prefs.getString("shelf", null)
        if (raw == null) {
            // One-time migration from the single-draft store.
            val legacy = prefs.getString("draft", null)
                ?.let { decodeCourse(it) }
                ?.let { listOf(Draft(it, System.currentTimeMillis())) }
                ?: emptyList()
            // Writing even an empty list stores the shelf key, so this migration runs only once.
            write(legacy)
            prefs.edit().remove("draft").apply()
            return legacy
        }
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                // Entries are decoded defensively: one unreadable course
                // must not empty the whole shelf.
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // A missing updatedAt reads as 0, and missing publication fields read as empty
                // strings, which leaves the draft unpublished.
                decodeCourse(o.optJSONObject("course")?.toString() ?: return@mapNotNull null)
                    ?.let { Draft(it, o.optLong("updatedAt"), o.optString("publishedId"),
                        o.optString("publishedKey")) }
            }
        } catch (e: Exception) {
            // A stored shelf that does not parse as a JSON array reads as empty.
            emptyList()
        }
    }

    fun get(id: String): Draft? = all().firstOrNull { it.id == id }

    /**
     * The current time becomes the update stamp; apply() commits in the background, but later
     * reads through this prefs object already see the new value.
     */
    fun save(course: Course) = write(Shelf.put(all(), course, System.currentTimeMillis()))

    fun delete(id: String) = write(Shelf.remove(all(), id))

    /** Duplicates the course with [id] onto the shelf and returns the copy. */
    fun duplicate(id: String): Course? {
        val (shelf, copy) = Shelf.duplicate(all(), id, System.currentTimeMillis())
        write(shelf)
        return copy
    }

    fun create(): Course = Shelf.blank().also { save(it) }

    fun markPublished(course: Course, communityId: String) =
        write(Shelf.markPublished(all(), course, communityId, System.currentTimeMillis()))

    fun forgetPublication(communityId: String) =
        write(Shelf.unpublished(all(), communityId))

    /** A fresh shelf copy of a published course. */
    fun copyOfPublished(c: Course): Course {
        val (shelf, copy) = Shelf.fromPublished(all(), c, System.currentTimeMillis())
        write(shelf)
        return copy
    }

    /**
     * Counts only entries that decode successfully; thirty or more makes the shelf full.
     */
    fun full(): Boolean = all().size >= Shelf.MAX_DRAFTS

    private fun write(list: List<Draft>) {
        val a = JSONArray()
        list.forEach { d ->
            a.put(
                JSONObject()
                    .put("course", encodeCourse(d.course))
                    .put("updatedAt", d.updatedAt)
                    .put("publishedId", d.publishedId)
                    .put("publishedKey", d.publishedKey),
            )
        }
        prefs.edit().putString("shelf", a.toString()).apply()
    }

    private fun encodeCourse(c: Course) = JSONObject()
        .put("id", c.id).put("title", c.title).put("width", c.width)
        .put("height", c.height).put("cells", c.cells)
        .put("startX", c.startX).put("startY", c.startY)
        .put("goalX", c.goalX).put("goalY", c.goalY)

    /**
     * The title is cut to 60 characters, and missing start or goal coordinates default to -1; any
     * missing required key or an unusable course gives null.
     */
    private fun decodeCourse(raw: String): Course? {
        return try {
            val j = JSONObject(raw)
            val c = Course(
                j.getString("id"),
                j.getString("title").take(Shelf.MAX_TITLE),
                j.getInt("width"),
                j.getInt("height"),
                j.getString("cells"),
                j.optInt("startX", -1),
                j.optInt("startY", -1),
                j.optInt("goalX", -1),
                j.optInt("goalY", -1),
            )
            c.takeIf { Shelf.usable(it) }
        } catch (e: Exception) {
            null
        }
    }
}
