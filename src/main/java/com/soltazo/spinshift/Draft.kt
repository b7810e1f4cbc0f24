/*
 * Pairs a course with its save time and publication record, deriving its id and publication state
 * on every read.
 */
package com.soltazo.spinshift

/** One entry on the workshop shelf: a course being designed, optionally
 *  published under [publishedId]. */
data class Draft(
    val course: Course,
    val updatedAt: Long,
    val publishedId: String = "",
    val publishedKey: String = "",
) {
    val id: String get() = course.id
    val published: Boolean get() = publishedId.isNotEmpty()
    val upToDate: Boolean get() = published && publishedKey == course.contentKey()
}
