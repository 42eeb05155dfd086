// Stand-in for the host IDE's UI thread dispatcher and modality (com.intellij.openapi.application):
// one daemon thread plays the event dispatch thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

private val edt: CoroutineDispatcher =
  Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edt

class ModalityState private constructor(val name: String) {
  companion object {
    private val ANY = ModalityState("any")

    fun any(): ModalityState = ANY
  }
}

/**
 * Nothing in this stub reads this element, so modality has no effect on dispatch, unlike the
 * IntelliJ Platform, where it decides when EDT work may run.
 */
private class ModalityElement(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityElement(this)
