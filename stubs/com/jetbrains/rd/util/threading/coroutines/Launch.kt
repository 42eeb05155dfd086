// Stand-in for the reactive framework's coroutine helpers (com.jetbrains.rd.util.threading.coroutines).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Launches [block] in the lifetime's scope: it is cancelled when the lifetime terminates. */
fun Lifetime.launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(context, block = block)
