/*
 * One course's record: my run code and theirs, each empty when absent.
 */
package com.soltazo.spinshift

data class RaceEntry(
    val key: String,
    val mine: String = "",
    val theirs: String = "",
    val at: Long = 0,
)
