package com.intellij.platform.split.connection.network.turn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import org.ice4j.message.Message
import java.util.concurrent.CompletableFuture

private class TurnClientSendRequestResponse(
    private val responseFuture: CompletableFuture<Message>
) {
    // Suspends until the response future completes and yields its message
    val response: suspend CoroutineScope.() -> Message = {
        responseFuture.await()
    }
}
