// Stand-in for the host platform's lifetime-bound coroutine helper (com.jetbrains.rd.platform.codeWithMe.util).
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * Launches [block]; when the lifetime terminates, [softCancel] asks it to finish, it gets [timeout] to do so
 * and is cancelled after that.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  softCancel: () -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val job = CoroutineScope(SupervisorJob()).launch(context + CoroutineName(name), block = block)
  onTermination {
    softCancel()
    runBlocking { withTimeoutOrNull(timeout) { job.join() } ?: job.cancel() }
  }
  return job
}
