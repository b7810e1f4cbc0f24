/*
 * Stand-in for the Jetpack Compose runtime, which no registry here serves for Android: it composes
 * straight into Android views. A composable adds its views to the layout that Composition holds as
 * the current parent; composing again means building the views anew. remember and key run their
 * block, SideEffect runs its effect once the views are built, and composition locals are looked
 * up in the values provided around the current composition.
 */
package androidx.compose.runtime

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.BINARY)
annotation class Composable

/** The layouts that composition adds to, innermost last, and the provided locals. */
object Composition {
    private val parents = ArrayList<LinearLayout>()
    internal val locals = HashMap<CompositionLocal<*>, Any?>()

    val parent: LinearLayout get() = parents.last()

    fun <T> into(parent: LinearLayout, content: () -> T): T {
        parents += parent
        try { return content() } finally { parents.removeAt(parents.lastIndex) }
    }

    /** Adds [view] to the current parent; [layout] fills in its layout parameters first. */
    fun add(view: View, layout: (LinearLayout.LayoutParams) -> Unit) {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout(params)
        parent.addView(view, params)
    }
}

@Composable inline fun <T> remember(key1: Any?, crossinline calculation: () -> T): T = calculation()
@Composable inline fun <T> remember(key1: Any?, key2: Any?, crossinline calculation: () -> T): T = calculation()

@Composable inline fun <T> key(vararg keys: Any?, block: () -> T): T = block()

@Composable fun SideEffect(effect: () -> Unit) = effect()

interface State<T> { val value: T }

@Composable fun <T> rememberUpdatedState(newValue: T): State<T> = object : State<T> { override val value = newValue }

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

open class CompositionLocal<T> internal constructor(private val default: () -> T) {
    @Suppress("UNCHECKED_CAST")
    val current: T get() = if (Composition.locals.containsKey(this)) Composition.locals[this] as T else default()
}

class ProvidedValue<T> internal constructor(val local: CompositionLocal<T>, val value: T)

class ProvidableCompositionLocal<T> internal constructor(default: () -> T) : CompositionLocal<T>(default) {
    infix fun provides(value: T) = ProvidedValue(this, value)
}

fun <T> staticCompositionLocalOf(default: () -> T) = ProvidableCompositionLocal(default)

@Composable fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
    val saved = values.map { it.local to Composition.locals[it.local] }
    values.forEach { Composition.locals[it.local] = it.value }
    try { content() } finally { saved.forEach { (local, old) -> if (old == null) Composition.locals.remove(local) else Composition.locals[local] = old } }
}
