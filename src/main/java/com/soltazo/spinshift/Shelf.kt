/*
 * Pure list operations on saved drafts and courses: each returns a new list instead of changing
 * its input. put is the single path that adds or refreshes an entry, keeping newest first and
 * capping the list at MAX_DRAFTS. duplicate, markPublished and fromPublished all build on put.
 */
package com.soltazo.spinshift

import java.util.UUID

// Pure helpers for the list of saved drafts.

object Shelf {
    const val MAX_DRAFTS = 30
    const val MAX_TITLE = 60

    // A UUID without dashes, cut to 20 characters.
    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(20)

    /** A new drawing board: blank, start at the left middle, goal at the right middle. */
    fun blank(id: String = newId(), w: Int = 10, h: Int = 7, title: String = "Untitled maze"): Course {
        val cells = "0".repeat(w * h)
        // With the defaults this gives 70 '0' cells, start at (0, 3) and goal at (9, 3).
        return Course(id, title, w, h, cells, 0, h / 2, w - 1, h / 2)
    }

    /** Size 4..20 each way, one cell char '0'..'4' per cell, and a non-blank id. */
    fun usable(c: Course): Boolean = c.width in 4..20 && c.height in 4..20 &&
        c.cells.length == c.width * c.height && c.cells.all { it in '0'..'4' } && c.id.isNotBlank()

    /** Most recent first; replacing an id moves it to the top. Bounded to MAX_DRAFTS. */
    fun put(list: List<Draft>, course: Course, now: Long): List<Draft> {
        // An entry with the same id is reused through copy; otherwise a new Draft is made.
        val fresh = list.find { it.id == course.id }?.copy(course, now) ?: Draft(course, now)
        // Putting B into [A, B, C] gives [B, A, C]; a 31st entry pushes the oldest off the end.
        return (listOf(fresh) + list.filterNot { it.id == course.id }).take(MAX_DRAFTS)
    }

    fun remove(list: List<Draft>, id: String): List<Draft> = list.filterNot { it.id == id }

    // A duplicate gets a fresh id and a copied title, so put() keeps both.
    fun duplicate(list: List<Draft>, id: String, now: Long, newId: String = Shelf.newId()): Pair<List<Draft>, Course?> {
        // An unknown id returns the list unchanged with a null course.
        val src = list.find { it.id == id } ?: return list to null
        val copy = src.course.copy(id = newId, title = copyTitle(src.course.title), owner = "")
        return put(list, copy, now) to copy
    }

    fun copyTitle(title: String): String {
        val base = title.trim().ifEmpty { "Untitled maze" }
        val suffix = " (copy)"
        // A 60-character title keeps its first 53 characters, trimmed, so the result stays within
        // MAX_TITLE; a blank title becomes "Untitled maze (copy)".
        val head = if (base.length + suffix.length <= MAX_TITLE) base else base.take(MAX_TITLE - suffix.length).trimEnd()
        return head + suffix
    }

    /** Saves the course and records the community id and content it was published as. */
    fun markPublished(list: List<Draft>, course: Course, communityId: String, now: Long): List<Draft> =
        put(list, course, now).map {
            // Only the entry just put gets the publish record; others pass through unchanged.
            if (it.id == course.id) it.copy(publishedId = communityId, publishedKey = course.contentKey())
            else it
        }

    /** Clears the publish record of drafts tied to [communityId]. */
    fun unpublished(list: List<Draft>, communityId: String): List<Draft> =
        list.map { if (it.publishedId == communityId) it.copy(publishedId = "", publishedKey = "") else it }

    /**
     * Start your own drawing from someone else's maze: new id, copied title, chapter and
     * owner cleared.
     */
    fun fromPublished(list: List<Draft>, published: Course, now: Long, newId: String = Shelf.newId()): Pair<List<Draft>, Course> {
        val mine = published.copy(id = newId, title = copyTitle(published.title), chapter = 0, owner = "")
        return put(list, mine, now) to mine
    }
}
