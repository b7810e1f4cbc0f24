/*
 * Stand-in for Firebase's app registry and Timestamp, which no registry here serves: one named app
 * per name in the process, created on first use.
 */
package com.google.firebase

import java.util.concurrent.ConcurrentHashMap

class FirebaseApp private constructor(val name: String) {
    companion object {
        private val apps = ConcurrentHashMap<String, FirebaseApp>()
        @JvmStatic fun getInstance(name: String): FirebaseApp = apps.getOrPut(name) { FirebaseApp(name) }
    }
}

/** A point in time with nanosecond precision, ordered oldest first. */
data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    override fun compareTo(other: Timestamp) = compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    companion object {
        private var last = 0L
        /** Server time; each call is later than the one before, as distinct writes are. */
        @JvmStatic @Synchronized fun now(): Timestamp {
            val nanos = maxOf(System.currentTimeMillis() * 1_000_000, last + 1).also { last = it }
            return Timestamp(nanos / 1_000_000_000, (nanos % 1_000_000_000).toInt())
        }
    }
}
