// Stand-in for the host's reactive framework lifetimes (com.jetbrains.rd.util.lifetime): nested lifetimes with
// termination callbacks and a coroutine scope that is cancelled when the lifetime terminates.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

open class Lifetime internal constructor(private val eternal: Boolean) {
  private val terminated = AtomicBoolean(false)
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  val isAlive: Boolean get() = !terminated.get()
  val isNotAlive: Boolean get() = terminated.get()

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } }
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    if (!onTerminationIfAlive { nested.terminate() }) nested.terminate()
    return nested
  }

  /** Runs [action] when the lifetime terminates, or at once when it is already over. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  /** Registers [action] for the termination; false when the lifetime is already over. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (eternal) return true
    actions.add(action)
    if (terminated.get() && actions.remove(action)) return false
    return true
  }

  /** Runs [opening] and [closing] on termination, provided the lifetime is alive; returns the opening's result. */
  fun <T> bracketIfAlive(opening: () -> T, closing: () -> Unit): T? {
    if (isNotAlive) return null
    val result = opening()
    if (!onTerminationIfAlive(closing)) closing()
    return result
  }

  protected fun doTerminate(): Boolean {
    if (eternal || !terminated.compareAndSet(false, true)) return false
    while (actions.isNotEmpty()) {
      val action = actions.removeAt(actions.size - 1)
      action()
    }
    return true
  }

  companion object {
    val Eternal: Lifetime = Lifetime(true)
  }
}

class LifetimeDefinition : Lifetime(false) {
  val lifetime: Lifetime get() = this

  /** Terminates the lifetime and runs its callbacks, the latest first. */
  fun terminate(supportsTerminationUnderExecuting: Boolean = false): Boolean = doTerminate()
}

val Lifetime.isAlive: Boolean get() = isAlive
val Lifetime.isNotAlive: Boolean get() = isNotAlive
