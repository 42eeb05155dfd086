// Stand-in for the host platform's byte channel helpers (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

/** Reads until [buffer] is full; false when the channel ends first. */
fun ReadableByteChannel.readAll(buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    if (read(buffer) < 0) return false
  }
  return true
}

/** Writes all remaining bytes of [buffer]; false when the channel takes no more. */
fun WritableByteChannel.writeAll(buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    if (write(buffer) < 0) return false
  }
  return true
}

/** A copy of the remaining bytes; the buffer's position moves past them. */
fun ByteBuffer.copyRemaining(): ByteArray = ByteArray(remaining()).also { get(it) }
