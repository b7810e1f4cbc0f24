/*
 * Stand-in for the Play services Task, which no registry here serves: the in-memory Firestore
 * stand-in finishes its work before it returns a Task, so a Task holds a result or an exception.
 */
package com.google.android.gms.tasks

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val result: T get() { exception?.let { throw it }; @Suppress("UNCHECKED_CAST") return value as T }

    companion object {
        /** Runs [work] now and keeps its result or the exception it threw. */
        fun <T> of(work: () -> T): Task<T> = try { Task(work(), null) } catch (e: Exception) { Task(null, e) }
    }
}
