/*
 * FrameChannel exchanges length-prefixed frames over a ByteChannel, where each frame is a 4-byte
 * big-endian body length followed by the FrameCodec encoding. After start, a coroutine on
 * Dispatchers.IO reads frames in a loop and queues them in an unlimited frame channel, and any
 * exception from a read goes to a separate error channel. Before close, callers pull ControlFrames
 * directly with receive. Close instead starts coroutines that move both queues into shared flows,
 * which subscribe and onError collect. When the reader stops, it closes the byte channel and
 * cancels both queues.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.channel.frame.ControlFrame
import com.intellij.platform.split.connection.channel.frame.ErrorFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.channel.frame.FrameCodec
import com.intellij.platform.split.connection.channel.frame.FrameException
import com.intellij.platform.split.connection.retry.NamedItem
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * "Encodes" operation for set of streams.
 * All inner cancellation signals are propagated from the source [Lifetime]
 * In case an [Exception] is thrown for some reason, it will be published in the [errorFlow] and closes the connection
 * Consumer of [Frame]s ([receive], [subscribe]), should consider [ErrorFrame]s. See [ErrorFrame] docs.
 */
internal class FrameChannel(private val lifetime: Lifetime, label: String, private val channel: ByteChannel) : ChannelLink, NamedItem {
  private companion object {
    /**
     * Capacity of each per-thread buffer; a frame whose header plus body, or whose body alone when
     * reading, fits here needs no new allocation.
     */
    private const val MAX_BUFFER_SIZE = 65536
    private const val HEADER_SIZE = 4
    /**
     * A header declaring a larger body fails the check in readFrame, and the read loop then routes
     * that IllegalStateException to the error channel.
     */
    private const val MAX_FRAME_SIZE = 300000000

    private val logger = Logger.getInstance(FrameChannel::class.java)

    /**
     * The buffers are per thread, so code running on different IO threads at the same time never
     * writes into the same scratch buffer.
     */
    private val readBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial { ByteBuffer.allocate(MAX_BUFFER_SIZE) }
    private val writeBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial { ByteBuffer.allocate(MAX_BUFFER_SIZE) }

    /**
     * Default predicate for collect, which accepts every item.
     */
    private fun always(any: Any?): Boolean = true
  }

  private val frameFlow = FlowWrapper<Frame>("FrameChannel::frameFlow", MutableSharedFlow())
  /**
   * Unlimited capacity, so the reader loop's send never waits for a consumer to catch up.
   */
  private val frameChannel = ChannelWrapper<Frame>("FrameChannel::frameChannel", Channel(Channel.UNLIMITED))
  private val errorFlow = FlowWrapper<Throwable>("FrameChannel::errorFlow", MutableSharedFlow())
  private val errorChannel = ChannelWrapper<Throwable>("FrameChannel::errorChannel", Channel(Channel.UNLIMITED))

  init {
    frameChannel.channel.invokeOnClose { throwable ->
      if (logger.isDebugEnabled) {
        logger.debug("$name , $throwable", null)
      }
    }
    errorChannel.channel.invokeOnClose { throwable ->
      if (logger.isDebugEnabled) {
        logger.debug("$name , $throwable", null)
      }
    }
  }

  private val closing = AtomicBoolean(false)
  private fun isClosing() = closing.get()

  override val name: String = "FrameChannel[$label]"

  private val started = AtomicBoolean(false)

  private fun isStarted() = started.get()

  /**
   * The header counts only the body, while the buffer holds both: a 10-byte encoding gives
   * dataSize 14 and fits a thread-local slice, but a 70000-byte encoding gives 70004 and gets its
   * own buffer.
   */
  override fun send(frame: Frame) {
    val bytes = frame.encode()
    // Rewinding makes remaining() span the whole encoding, whatever position encode left behind.
    bytes.rewind()
    val frameSize = bytes.remaining()
    val dataSize = HEADER_SIZE + frameSize

    if (logger.isTraceEnabled) {
      logger.trace("$name::send { sending frame of size: $frameSize }")
    }

    val writeBuffer = when {
      dataSize > MAX_BUFFER_SIZE -> ByteBuffer.allocate(dataSize)
      else -> writeBuffers.get().slice().apply { limit(dataSize) }
    }

    writeBuffer.putInt(frameSize)
    writeBuffer.put(bytes)
    // The position returns to 0 for writeAll; the limit is already dataSize, either from the slice
    // limit or from the exact allocation.
    writeBuffer.rewind()

    if (!channel.isOpen) {
      if (logger.isTraceEnabled) {
        logger.trace("$name::send { could not send, channel is already over }")
      }
      return
    }

    val success = channel.writeAll(writeBuffer)

    if (success) return

    // A partial write ends in an IllegalStateException thrown to the caller of send.
    error("$name::close { could not write all bytes }")
  }

  override fun subscribe(lifetime: Lifetime, predicate: (Frame) -> Boolean, action: (Frame) -> Unit) {
    collect(lifetime, frameFlow, predicate, action)
  }

  override fun onError(lifetime: Lifetime, action: (Throwable) -> Unit) {
    collect(lifetime, errorFlow, action = action)
  }

  override fun close() {
    // Only the first close installs the forwarders; a repeated call logs a warning and returns
    // before touching the error channel.
    if (closing.compareAndSet(false, true)) {
      forward(frameChannel, frameFlow)
    } else {
      logger.warn("$name::cancel { connection has been already cancelled }")
      return
    }
    forward(errorChannel, errorFlow)
  }

  @Throws(FrameException::class)
  override suspend fun receive(): ControlFrame {
    // Once close has switched delivery to the flows, direct receive is refused.
    check(isStarted()) { "receive { has not been started }" }
    check(!isClosing()) { "receive { has been cancelled }" }

    val frame = frameChannel.channel.receive()

    if (frame is ControlFrame) {
      if (logger.isTraceEnabled) {
        logger.trace("$name::receive, received frame: $frame")
      }

      return frame
    }

    if (frame is ErrorFrame) {
      // ErrorFrames are skipped by waiting for the next frame in the queue.
      return receive()
    }

    // Any other frame type breaks the receive contract and is reported as FrameException.
    throw FrameException(ControlFrame::class.java, frame)
  }

  override fun start() {
    if (logger.isDebugEnabled) {
      logger.debug("$name::start", null)
    }

    check(channel.isOpen) { "$name::start { cannot start frame channel that is not open: $channel }" }

    // Only the first caller passes, so at most one reader loop is launched per instance.
    val success = started.compareAndSet(false, true)

    if (!success) {
      logger.info("$name::start { the connection has been already started }")

      return
    }

    lifetime.launch(Dispatchers.IO) {
      while (true) {
        try {
          // A null from readFrame (byte channel closed or header cut short) ends the loop without
          // an error, while thrown exceptions, including failed size checks, are queued as errors.
          val frame = readFrame() ?: break
          sendFrame(frame)
        } catch (ex: Exception) {
          sendError(ex)

          break
        }
      }

      // Cancelling both queues makes a pending receive() or forwarder receive throw
      // CancellationException instead of waiting forever.
      channel.close()
      frameChannel.channel.cancel()
      errorChannel.channel.cancel()
    }
  }

  private fun readFrame(): Frame? {
    val headerBuffer = readBuffers.get()
    headerBuffer.rewind()

    // The 4-byte limit stops readAll from pulling body bytes into the header read.
    val headerSizeBytes = headerBuffer.slice().apply {
      limit(HEADER_SIZE)
    }

    if (!channel.isOpen) {
      logger.warn("$name::receive { could not receive, channel is already over }")

      return null
    }

    if (!channel.readAll(headerSizeBytes)) {
      logger.warn("$name::receive { could not read all header bytes }")

      return null
    }

    headerBuffer.rewind()
    // The int is read from position 0 of the full buffer, which is where the slice wrote the
    // header.
    val frameSize = headerBuffer.int

    check(frameSize >= 0) { "$name::receive, frame length is negative: $frameSize" }
    check(frameSize <= MAX_FRAME_SIZE) { "$name::receive { frame size is over the limit: $frameSize > $MAX_FRAME_SIZE }" }

    // Small frames reuse the header buffer, larger ones get a dedicated buffer
    val frameBuffer = when {
      // The header value is already in frameSize, so overwriting those bytes with the body loses
      // nothing.
      frameSize <= MAX_BUFFER_SIZE -> headerBuffer.apply { rewind() }
      else -> ByteBuffer.allocate(frameSize)
    }

    val messageBytes = frameBuffer.slice().apply {
      limit(frameSize)
    }

    check(channel.readAll(messageBytes)) { "$name::receive, could not read all bytes for frame of size $frameSize" }

    frameBuffer.rewind()

    // Limiting the slice to frameSize hides leftover bytes from an earlier, longer frame in the
    // reused buffer.
    val frame = frameBuffer.slice().apply { limit(frameSize) }.let(FrameCodec::decode)

    if (logger.isTraceEnabled) {
      logger.trace("$name::receive { received frame $frame }")
    }

    return frame
  }

  private suspend fun <T> sendItem(channel: ChannelWrapper<T>, item: T) {
    if (logger.isTraceEnabled) {
      logger.trace("$name::sendItem, sending item to ${channel.name}: $item")
    }

    channel.channel.send(item)
  }

  private suspend fun sendFrame(frame: Frame) = sendItem(frameChannel, frame)
  private suspend fun sendError(t: Throwable) = sendItem(errorChannel, t)

  /**
   * These accessors expose the byte channel, both queues, and the private read and queue steps;
   * readFrameOf reads from the same byte channel as the reader loop.
   */
  fun getChannel(): ByteChannel = channel
  fun readFrameOf(): Frame? = readFrame()
  suspend fun sendFrameOf(frame: Frame) = sendFrame(frame)
  suspend fun sendErrorOf(t: Throwable) = sendError(t)
  fun getFrameChannel() = frameChannel
  fun getErrorChannel() = errorChannel

  /**
   * Set up a [flow] to [collect] items of type [T] within the [lifetime],
   * to exclusively process values satisfying [predicate] with [action]
   */
  private fun <T> collect(lifetime: Lifetime, flow: FlowWrapper<T>, predicate: (T) -> Boolean = ::always, action: (T) -> Unit) {
    // Each call launches its own collector, bound to the caller's lifetime rather than the
    // channel's.
    if (logger.isDebugEnabled) {
      logger.debug("collect, flow: ${flow.name}", null)
    }

    // Only a warning is logged; the collector is still launched.
    if (isClosing()) {
      logger.warn("$name::collect { the channel is already closing }")
    }

    lifetime.launch(Dispatchers.IO) {
      var throwable: Throwable? = null

      try {
        flow.flow
          .filter { predicate(it) }
          .collect { action(it) }
      } catch (ex: CancellationException) {
        // Cancellation counts as a normal end, so the flow is closed without a cause and nothing
        // is logged.
        throwable = null
      } catch (ex: Exception) {
        throwable = ex
      } finally {
        if (throwable != null) logger.error("collect(O) { got exception: $throwable, at: $flow }")
      }

      // The wrapper is closed with the action's or filter's exception, or with null after
      // cancellation.
      flow.close(throwable)
    }
  }

  /**
   * Forwards items from [channel] to [flow] while the [lifetime] is alive.
   * In case of any error (even [CancellationException]), closes the [flow] if the [lifetime] is still alive.
   */
  private fun <T> forward(channel: ChannelWrapper<T>, flow: FlowWrapper<T>) {
    lifetime.launch(Dispatchers.IO) {
      var throwable: Throwable? = null

      try {
        // A receive blocked on an empty queue leaves this loop only when the reader cancels the
        // channel, which throws.
        while (!lifetime.isNotAlive) {
          val item = channel.channel.receive()
          flow.flow.emit(item)
        }
      } catch (ex: CancellationException) {
        throwable = ex
      } catch (ex: Exception) {
        throwable = ex
      } finally {
        // The flow is closed only if the channel's lifetime is still alive; during lifetime
        // teardown it is left as is.
        if (throwable != null && lifetime.isAlive) {
          flow.close(throwable)
        }
      }
    }
  }

}
