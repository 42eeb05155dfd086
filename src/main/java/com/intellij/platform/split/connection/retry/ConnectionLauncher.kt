/*
 * Launches a reconnect attempt as a coroutine in the caller's scope, running a ReconnectTask with
 * the stored millisecond bounds.
 */
package com.intellij.platform.split.connection.retry

import com.intellij.platform.split.connection.core.coroutines.connectionContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ConnectionLauncher(private val reconnector: Reconnector, private val startMillis: Long, private val endMillis: Long) {

  suspend operator fun invoke(scope: CoroutineScope): Job {
    // Returns the launched Job at once, without waiting, so the caller can cancel or join the
    // reconnect.
    return scope.launch(connectionContext()) {
      ReconnectTask(reconnector, startMillis, endMillis)()
    }
  }
}
