/*
 * Stand-in for kotlinx-coroutines-play-services' await, whose Task type comes from Play services,
 * which no registry here serves: it returns the stand-in Task's result or throws its exception.
 */
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

suspend fun <T> Task<T>.await(): T = result
