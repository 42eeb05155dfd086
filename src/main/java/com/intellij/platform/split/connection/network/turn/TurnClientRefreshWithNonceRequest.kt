/*
 * Reads the lifetime attribute from a message into the TurnClient's allocation lifetime and
 * returns the message unchanged; no nonce handling happens here.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

private class TurnClientRefreshWithNonceRequest(
    private val turnClient: TurnClient
) {
    suspend fun invoke(message: Message): Message {
        turnClient.updateAllocationLifetime(TurnAttributeCollector.getLifetime(message))
        return message
    }
}
