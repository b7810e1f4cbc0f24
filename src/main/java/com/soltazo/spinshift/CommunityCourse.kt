package com.soltazo.spinshift

/** A community course together with its vote counts and its review and hidden flags. */
data class CommunityCourse(
    val course: Course,
    val up: Int = 0,
    val down: Int = 0,
    val review: Boolean = false,
    val hidden: Boolean = false,
)
