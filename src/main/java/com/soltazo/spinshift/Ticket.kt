package com.soltazo.spinshift

/** A match together with the host's nonce. */
data class Ticket(
    val match: Match,
    val nonce: String,
)
