package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.message.Request
import org.ice4j.stack.TransactionID

object TurnRequestCreator {
  /** Creates the request named [name] and gives it a new transaction id, so that it can be encoded and sent. */
  fun <T : Request> create(name: String, creator: () -> T): T {
    try {
      return creator().also { it.transactionID = TransactionID.createNewTransactionID().bytes }
    }
    catch (e: Exception) {
      // Any failure, from the creator or from the id, becomes a TurnError with the original
      // exception as its cause.
      throw TurnError("Cannot create the $name request: ${e.message}", e)
    }
  }
}
