// Stand-in for the host's reactive framework (com.jetbrains.rd.util.reactive): sources, signals and properties
// whose subscriptions end with the lifetime they were made in.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>

  /** Gives the current value, then each change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    handler(value)
    change.advise(lifetime, handler)
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T)
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val signal = Signal<T>()
  override val change: ISource<T> get() = signal

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      signal.fire(newValue)
    }

  override fun set(newValue: T) {
    value = newValue
  }
}

/** A previous value that may be absent. */
sealed class Maybe<out T> {
  abstract val asNullable: T?

  object None : Maybe<Nothing>() {
    override val asNullable: Nothing? get() = null
  }

  data class Just<out T>(val value: T) : Maybe<T>() {
    override val asNullable: T get() = value
  }
}

fun <T : Any> IPropertyView<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

/** Gives each value with the one before it, [Maybe.None] for the first. */
fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, new: T) -> Unit) {
  var previous: Maybe<T> = Maybe.None
  advise(lifetime) {
    handler(previous, it)
    previous = Maybe.Just(it)
  }
}
