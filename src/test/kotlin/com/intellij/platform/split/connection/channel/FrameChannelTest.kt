/*
 * Tests FrameChannel and SplitChannel over a real loopback TCP pair. The pair is opened by the
 * field initializers, and JUnit 5 makes a new instance for each test, so every test gets fresh
 * sockets and a fresh lifetime. The tests check the order and routing of frames, the end of the
 * read loop when the peer closes or sends a negative length, and what a failed write does to a
 * SplitChannel. tearDown terminates the lifetime and closes the listening socket.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.platform.split.connection.waitUntil
import com.intellij.platform.split.connection.channel.frame.ConfirmFrame
import com.intellij.platform.split.connection.channel.frame.ControlAck
import com.intellij.platform.split.connection.channel.frame.DataFrame
import com.intellij.platform.split.connection.channel.frame.ErrorFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.channel.frame.FrameException
import com.intellij.platform.split.connection.channel.frame.ReleaseFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

class FrameChannelTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 makes the system pick a free loopback port.
   */
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  /**
   * The client connects before accept is called; the connection waits in the backlog, so accept
   * returns at once.
   */
  private val clientSocket = SocketChannel.open(server.localAddress)
  private val serverSocket = server.accept()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  @Test
  fun `frames written through a split channel arrive in order, control frames by receive, the rest by subscribe`() = runBlocking {
    // Only the sending side writes through a SplitChannel; the receiver reads the raw socket, so
    // the bytes SplitChannel writes must decode as plain frames.
    val sender = FrameChannel(lifetime, "client", SplitChannel(lifetime, "client", clientSocket, 1.milliseconds))
    val receiver = FrameChannel(lifetime, "server", serverSocket)
    sender.start()
    receiver.start()
    // A payload of 70 000 bytes, more than 64 KiB, where each byte is the low byte of its index.
    val big = DataFrame(1, 0, ByteArray(70_000) { it.toByte() })
    // The test name sets the split: control frames come out of receive, and data frames go only to
    // subscribers.
    listOf(ControlAck(true), ErrorFrame("skipped"), big, ConfirmFrame(3)).forEach(sender::send)

    // Fails the test instead of hanging if a frame never arrives.
    withTimeout(5000) {
      assertEquals(ControlAck(true), receiver.receive())
      // The ErrorFrame comes out of receive as a FrameException, and the next receive still
      // returns ConfirmFrame, so an error frame does not end the channel. The inner runBlocking is
      // needed because assertThrows takes a plain lambda.
      assertThrows(FrameException::class.java) { runBlocking { receiver.receive() } }
      assertEquals(ConfirmFrame(3), receiver.receive())
    }

    val subscribed = LinkedBlockingQueue<Frame>()
    // Subscribed after the first data frame arrived; the first poll expects ReleaseFrame, so that
    // earlier frame must not be replayed to this late subscriber.
    receiver.subscribe(lifetime, { it is DataFrame || it is ReleaseFrame }) { subscribed.add(it) }
    // Delivery to subscribers is expected to continue after close; the sleep gives close time to
    // act before the next frames are sent.
    receiver.close()
    Thread.sleep(300)
    // ControlAck(false) fails the subscription's filter, so only the release frame and the data
    // frame are expected, in send order.
    listOf(ReleaseFrame("r"), ControlAck(false), big).forEach(sender::send)
    assertEquals(ReleaseFrame("r"), subscribed.poll(5, TimeUnit.SECONDS))
    assertEquals(big, subscribed.poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun `the read loop ends and closes the channel when the peer closes`() {
    FrameChannel(lifetime, "server", serverSocket).start()
    // The server's read then sees end of stream; waitUntil polls for up to five seconds.
    clientSocket.close()
    waitUntil { !serverSocket.isOpen }
  }

  @Test
  fun `a negative frame length ends the read loop`() {
    FrameChannel(lifetime, "server", serverSocket).start()
    // Four bytes read as a length prefix; ByteBuffer is big-endian by default, so this is -1, and
    // flip sets the limit so all four bytes are written.
    clientSocket.write(ByteBuffer.allocate(4).putInt(-1).flip())
    waitUntil { !serverSocket.isOpen }
    // Only the reading side closes; the client's socket is still open.
    assertTrue(clientSocket.isOpen)
  }

  @Test
  fun `a failed write closes the split channel, later writes throw, its lifetime stops the flush thread`() {
    // Reads and close go to clientSocket, but every write throws IOException, gathering writes
    // included.
    val failing = object : ByteChannel, GatheringByteChannel {
      override fun isOpen() = clientSocket.isOpen
      override fun close() = clientSocket.close()
      override fun read(dst: ByteBuffer) = clientSocket.read(dst)
      override fun write(src: ByteBuffer): Int = throw IOException()
      override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long = throw IOException()
      override fun write(srcs: Array<out ByteBuffer>): Long = throw IOException()
    }
    // Used only so that its flush thread, whose name ends in "healthy", can be seen to stop when
    // the lifetime terminates.
    SplitChannel(lifetime, "healthy", serverSocket, 1.milliseconds)
    val split = SplitChannel(lifetime, "failing", failing, 1.milliseconds)
    // The write itself does not throw; the failure shows up later, so the test polls until the
    // channel closes.
    split.write(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
    waitUntil { !split.isOpen }
    assertThrows(ClosedChannelException::class.java) { split.write(ByteBuffer.wrap(byteArrayOf(4))) }

    lifetime.terminate()
    // Terminating the lifetime must end the flush thread of a channel whose writes never failed.
    waitUntil { Thread.getAllStackTraces().keys.none { it.name.endsWith("healthy") } }
    assertFalse(split.isOpen)
  }
}
