/*
 * Turns quiche's integer results into Kotlin values: negative results become IOExceptions named
 * after the quiche error, and small conversions match the byte, boolean and size types of the
 * Quiche binding.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

object QuicheCommon {
  private const val QUICHE_ERR_DONE = -1L

  // quiche_error codes, from QUICHE_ERR_DONE (-1) downwards
  private val errorNames = listOf(
    "DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE",
    "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL", "STREAM_LIMIT",
    "FINAL_SIZE", "CONGESTION_CONTROL", "STREAM_STOPPED", "STREAM_RESET", "ID_LIMIT", "OUT_OF_IDENTIFIERS",
    "KEY_UPDATE", "CRYPTO_BUFFER_EXCEEDED",
  )

  /** Throws when [result] of the call [name] is a quiche error code. */
  fun assertQuicheError(name: String, result: Long) {
    // Zero and positive results pass; a result of -2 throws "<name> failed:
    // QUICHE_ERR_BUFFER_TOO_SHORT", and -1 (DONE) throws too.
    if (result < 0) throw IOException("$name failed: ${getQuicheErrorName(result)}")
  }

  /**
   * The index is -code - 1, so -1 gives DONE and -20 gives CRYPTO_BUFFER_EXCEEDED; -21 and below,
   * and any code of zero or more, fall back to "quiche error <code>".
   */
  fun getQuicheErrorName(code: Number): String =
    errorNames.getOrNull(-code.toInt() - 1)?.let { "QUICHE_ERR_$it" } ?: "quiche error $code"

  val Long.isQuicheErrDone: Boolean get() = this == QUICHE_ERR_DONE

  fun Byte.toBoolean(): Boolean = this != 0.toByte()

  fun Boolean.toByte(): Byte = if (this) 1 else 0

  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())
}
