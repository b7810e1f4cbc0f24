package com.soltazo.spinshift

// One head-to-head challenge, as the inbox and match screen both read it.
data class Match(
    val id: String,
    val uid: String,
    val other: String,
    val incoming: Boolean,
    val state: String,
    val course: Course,
    val mine: RaceRun?,
    val theirs: RaceRun?,
    val reserved: Boolean,
)
