package com.soltazo.spinshift

/** Colors are packed ARGB Ints. */
data class Theme(
    val name: String,
    val wall: Int,       // maze wall color
    val wallLight: Int,  // lighter wall shade
    val wallDark: Int,   // darker wall shade
)
