package com.intellij.platform.split.connection.channel.frame

import com.intellij.platform.split.connection.channel.ChannelLink
import java.nio.ByteBuffer

/**
 * A unit sent over a [com.intellij.platform.split.connection.channel.FrameChannel].
 * On the wire a frame is its one-byte kind followed by its fields, see [FrameCodec].
 */
sealed class Frame {
  /**
   * The layout is the kind byte, then the body: ConfirmFrame(7) encodes to the 5 bytes 03 00 00 00
   * 07.
   */
  fun encode(): ByteBuffer {
    val body = body()
    // flip leaves the buffer ready to be read from its start.
    return ByteBuffer.allocate(1 + body.size).put(kind.toByte()).put(body).flip()
  }

  protected abstract val kind: Int
  protected abstract fun body(): ByteArray
}

/** Frames that steer a transport: they come out of [ChannelLink.receive]. */
sealed class ControlFrame : Frame()

/** The peer's answer to the release of a transport. */
data class ControlAck(val isAccepted: Boolean) : ControlFrame() {
  override val kind get() = FrameCodec.ACK
  /**
   * Decoding treats only byte 1 as accepted; any other value reads as refused.
   */
  override fun body() = byteArrayOf(if (isAccepted) 1 else 0)
}

/** The number of the last data frame the peer has accepted. */
data class ConfirmFrame(val confirmedId: Int) : ControlFrame() {
  override val kind get() = FrameCodec.CONFIRM
  override fun body(): ByteArray = ByteBuffer.allocate(4).putInt(confirmedId).array()
}

/** Hands a new transport over to the peer, named after its channel. */
data class ReleaseFrame(val channelName: String) : ControlFrame() {
  override val kind get() = FrameCodec.RELEASE
  /**
   * Both this and decode use Kotlin's default UTF-8, so names survive the round trip.
   */
  override fun body() = channelName.toByteArray()
}

/** Asks the peer which data frames it has confirmed; carries the last number received from it. */
data class ReconnectRequest(val lastReceivedId: Int) : ControlFrame() {
  override val kind get() = FrameCodec.RECONNECT
  override fun body(): ByteArray = ByteBuffer.allocate(4).putInt(lastReceivedId).array()
}

/** A failure the peer reports; readers skip it. */
data class ErrorFrame(val message: String) : Frame() {
  override val kind get() = FrameCodec.ERROR
  override fun body() = message.toByteArray()
}

/** Payload numbered by [messageId], carrying the number of the last frame received from the peer. */
class DataFrame(val messageId: Int, val remoteConfirmedId: Int, val bytes: ByteArray) : Frame() {
  val bytesAlive: Int get() = bytes.size

  override val kind get() = FrameCodec.DATA
  /**
   * messageId and remoteConfirmedId as 4-byte big-endian ints, then the payload: a 3-byte payload
   * gives an 11-byte body and 12 bytes encoded.
   */
  override fun body(): ByteArray = ByteBuffer.allocate(8 + bytes.size).putInt(messageId).putInt(remoteConfirmedId).put(bytes).array()

  override fun equals(other: Any?) = other is DataFrame && other.messageId == messageId &&
                                     other.remoteConfirmedId == remoteConfirmedId && other.bytes.contentEquals(bytes)

  /**
   * remoteConfirmedId is left out of the hash; frames that are equal still hash equal, since
   * equals checks all three fields.
   */
  override fun hashCode() = 31 * messageId + bytes.contentHashCode()

  override fun toString() = "DataFrame(messageId=$messageId, remoteConfirmedId=$remoteConfirmedId, size=${bytes.size})"
}

class FrameException(expected: Class<*>, frame: Frame) : Exception("expected ${expected.simpleName}, got $frame")

object FrameCodec {
  /**
   * These numbers are the kind byte on the wire; both peers must use the same ones.
   */
  internal const val DATA = 0
  internal const val ERROR = 1
  internal const val ACK = 2
  internal const val CONFIRM = 3
  internal const val RELEASE = 4
  internal const val RECONNECT = 5

  fun decode(buffer: ByteBuffer): Frame {
    // The byte is read signed, so a kind above 127 comes out negative and is rejected as unknown.
    val kind = buffer.get().toInt()
    // Everything after the kind byte up to the buffer's end is one frame's body.
    val rest = ByteArray(buffer.remaining()).also { buffer.get(it) }
    val fields = ByteBuffer.wrap(rest)
    return when (kind) {
      // A data body shorter than 8 bytes throws while the two ints are read; the payload is the
      // copy from offset 8 on.
      DATA -> DataFrame(fields.int, fields.int, rest.copyOfRange(8, rest.size))
      ERROR -> ErrorFrame(String(rest))
      // An ACK with an empty body throws here.
      ACK -> ControlAck(rest[0] == 1.toByte())
      CONFIRM -> ConfirmFrame(fields.int)
      RELEASE -> ReleaseFrame(String(rest))
      RECONNECT -> ReconnectRequest(fields.int)
      else -> throw IllegalArgumentException("unknown frame kind: $kind")
    }
  }

  /** The frame that releases the transport of [channel] to the peer. */
  fun encode(channel: ChannelLink): Frame = ReleaseFrame(channel.name)

  fun reconnectRequest(lastReceivedId: Int): Frame = ReconnectRequest(lastReceivedId)
}
