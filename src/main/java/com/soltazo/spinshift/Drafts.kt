package com.soltazo.spinshift

/** The fields publication depends on, joined into one key, so "up to date"
 *  can be told by comparing keys. */
fun Course.contentKey(): String = listOf(
    title.trim(),
    width,
    height,
    cells,
    startX,
    startY,
    goalX,
    goalY,
).joinToString("|")
