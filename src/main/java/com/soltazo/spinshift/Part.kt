/*
 * The constants' declared order fixes their ordinal and their order in values().
 */
package com.soltazo.spinshift

// Cosmetic parts, each with its display title.
enum class Part(val title: String) {
    BODY("Paint"),
    HUB("Hubs"),
    TRAIL("Trails"),
}
