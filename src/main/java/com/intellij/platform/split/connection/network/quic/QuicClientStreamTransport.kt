/*
 * Runs the client side of a QUIC connection to one peer over a shared datagram socket, with the
 * quiche native library. Construction subscribes to the socket, creates the quiche connection and
 * starts one daemon thread that owns it. Each pass of that thread: wait on wakeupQueue up to
 * quiche's timer, feed queued datagrams into quiche, fire the timer, update the connection state,
 * drain readable streams into receivedQueue, move toSendQueue payloads onto stream 4, then flush
 * every packet quiche has to the peer. Other code talks to it only through the three deques and
 * `connected`.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.flow.ConnectedProperty
import com.intellij.platform.split.connection.flow.ConnectingState
import com.intellij.platform.split.connection.flow.ErrorStatus
import com.intellij.platform.split.connection.flow.EstablishedStatus
import com.intellij.platform.split.connection.flow.UnknownState
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.getQuicheErrorName
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * `lifetime` bounds the socket subscriptions and the worker thread. `hostName` goes to
 * quiche_connect. `idleTimeout` goes into the quiche config.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration
) : QuicStreamTransport() {

  /**
   * Prefix for every log line of this transport; it ends with the peer address.
   */
  override val name: String = decodeString(766890570 + 18453, -766890570 - 39440, 113038477360354L.toInt()) + peer
  /**
   * Changed only by the QUIC thread, plus the final UnknownState set on lifetime termination. The
   * worker loop runs only while ConnectedProperty.isActive holds for it.
   */
  private val myConnectionState = ConnectedProperty()

  /**
   * Hands datagrams from the socket callback thread to the QUIC thread, so the quiche connection
   * is driven from that one thread. Only the peer-specific callback fills it, so every `from` here
   * is `peer`.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  /**
   * Each entry is one quiche_conn_stream_recv chunk of at most 65536 bytes. It is not a message
   * boundary set by the sender.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Payloads to write on stream 4. Unsent remainders are pushed back at the head, so byte order is
   * kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * The values are ignored; any element just ends the worker's timed poll early. One element is
   * taken per pass, so extra elements only cause extra quick passes.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  /**
   * Throws if the socket has no local address. It is computed once and reused for the connect call
   * and every recv_info.
   */
  private val localSockAddress = localSocket.localAddress!!.getQuicheSockAddr()
  private val peerSockAddr = peer.getQuicheSockAddr()

  private val connection: PointerByReference


  init {
    val key = 113038477360354L.toInt()

    myConnectionState.adviseWithPrev(lifetime) { prevState, newState ->
      logger.info(describeStateChange(prevState.asNullable, newState))
    }

    // Only datagrams from `peer` reach quiche. The wakeup is added after the datagram, so a woken
    // worker already finds it queued.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { bytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(1985972640 - 4055, 1985972640 - 28113, 118977198071623L.toInt()) + peer.printToString()
                     + decodeString(1985972640 - 4056, 1985972640 - 27550, 118977198071623L.toInt()) + bytes.size)
      }
      socketReceivedDatagrams.add(Pair(peer, bytes))
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only trace-logged and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { from, bytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(-292155030 - 19408, -292155030 - 6440, 28819522724632L.toInt()) + from.printToString()
                     + decodeString(-292155030 - 19411, -292155030 - 28429, 28819522724632L.toInt()) + bytes.size)
      }
    }

    // Makes the first poll return at once, so the handshake's first packet goes out without
    // waiting for a timer.
    wakeupQueue.add(true) //Let QUIC thread to start it's job immediately

    // Assigned after the socket callbacks are registered; those callbacks touch only queues, so
    // they never need it.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace(name + decodeString(766890570 + 18450, 766890570 + 19393, key))
    }

    // Daemon thread at maximum priority, so it never keeps the JVM alive. From here on, only this
    // thread uses `connection`.
    val quicThread = thread(start = true, isDaemon = true, name = decodeString(766890570 + 18451, -766890570 - 39070, key) + peer,
                            priority = Thread.MAX_PRIORITY) {
      this.quicThread()
    }
    // The loop checks the lifetime only after its poll returns. Setting UnknownState after the
    // join makes it the last state written, after any update from the worker.
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(-1220261700 + 6108, 1220261700 + 5836, 32642971698715L.toInt()))
      }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.update(UnknownState)
    }
  }

  /**
   * Builds a fresh config per call, with the idle timeout and two ALPN protocol names. It then
   * asks quiche to start a client connection from the local to the peer socket address and returns
   * quiche's connection handle.
   */
  private fun quicConnection(): PointerByReference {
    val key = 16464140167026L.toInt()
    // Random 16-byte source connection ID; its length is passed with it.
    val scid = Random.nextBytes(16)

    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(arrayOf(decodeString(-1530504390 - 22904, -1530504390 - 14050, key),
                                         decodeString(-1530504390 - 22903, -1530504390 - 18065, key)))

    return Quiche.library.quiche_connect(hostName, scid, scid.size.toNativeSize(),
                                         localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
                                         peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
                                         config.pointer)
  }

  /**
   * Body of the worker thread. It owns the native connection for its whole run and frees it on
   * every exit path. The steps in each pass are ordered so that input is processed and the timer
   * fired before state is read, and outgoing stream data is queued before packets are flushed.
   */
  private fun quicThread() {
    val key = 32335472677666L.toInt()
    // Native memory backing quiche_send_info. It is reused for every packet and cleared when the
    // thread ends.
    val sendInfoMemory = Memory(512)
    // Set only when the loop ends without an exception. It picks the final log message.
    var stoppedNormally = false

    try {
      // Serves both as the stream-read buffer and as the packet buffer. Reads are copied out
      // before the send phase reuses it. 65536 bytes covers the largest UDP payload.
      val sendBuf = ByteBuffer.allocate(65536)
      // Out-parameter that quiche sets when a stream read reaches the stream's fin.
      val readyByte = ByteBuffer.allocate(1)

      logger.info(name + decodeString(1336127580 - 31435, -1336127580 + 42699, key))
      while (ConnectedProperty.isActive(myConnectionState)) {
        if (logger.isTraceEnabled) {
          logger.trace(name + decodeString(1336127580 - 31430, 1336127580 - 43144, key)
                       + Quiche.library.quiche_conn_timeout_as_millis(connection)
                       + decodeString(1336127580 - 31429, -1336127580 + 32727, key))
        }

        val timeoutNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection)

        // A negative value means quiche has no timer pending, so the wait is capped at one second.
        // Example: 250_000_000 ns waits 250 ms; -1 waits 1 s.
        val maximumWaitTimeNs = if (timeoutNanos < 0) 1_000_000_000L else timeoutNanos

        wakeupQueue.poll(maximumWaitTimeNs, TimeUnit.NANOSECONDS)

        // Re-checked after waking, because termination or an error state may have arrived during
        // the wait.
        if (lifetime.isNotAlive || !ConnectedProperty.isActive(myConnectionState)) {
          logger.info(name + decodeString(1336127580 - 31432, 1336127580 - 39796, key) + myConnectionState.value
                      + decodeString(1336127580 - 31431, -1336127580 + 15842, key) + lifetime.isAlive)
          break
        }

        // Feed the datagrams received from the peer into the connection
        while (true) {
          // Drains every queued datagram before the timer and state are looked at.
          val (from, datagram) = socketReceivedDatagrams.poll() ?: break

          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1336127580 - 31442, -1336127580 + 33150, key) + from.printToString()
                         + decodeString(1336127580 - 31441, 1336127580 - 29172, key) + datagram.size.toNativeSize())
          }

          // Source is the stored peer and destination is the local address, as for every datagram
          // accepted here.
          val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                                          localSockAddress.quicheSockAddr, localSockAddress.size())
          val received = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(datagram),
                                                         datagram.size.toNativeSize(), recvInfo).toLong()
          assertQuicheError(decodeString(1336127580 - 31444, 1336127580 - 35664, key), received)
        }

        // Called on every pass, including passes woken early by a datagram or new data.
        Quiche.library.quiche_conn_on_timeout(connection)

        // The only transition made here is Connecting to Established, once quiche reports the
        // handshake complete.
        if (myConnectionState.value == ConnectingState) {
          val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()

          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1336127580 - 31443, 1336127580 - 18329, key) + isEstablished)
          }

          if (isEstablished) {
            myConnectionState.set(EstablishedStatus)
          }
        }

        // Closing after establishment counts as a normal end (UnknownState). Closing while still
        // connecting becomes an ErrorStatus carrying a QuicTimeoutException. In other states the
        // loop continues.
        if (Quiche.library.quiche_conn_is_closed(connection).toBoolean()) {
          val value = myConnectionState.value
          if (value == EstablishedStatus) {
            myConnectionState.set(UnknownState)
            break
          }
          else if (value == ConnectingState) {
            myConnectionState.set(ErrorStatus(QuicTimeoutException(decodeString(1336127580 - 31438, -1336127580 + 43010, key))))
            break
          }
        }

        //We read as much data as possible and add received data into the queue
        if (ConnectedProperty.isConnected(myConnectionState)) {
          // Iterator over streams with readable data. It must be freed even if a read fails, hence
          // the finally.
          val readableIterator = Quiche.library.quiche_conn_readable(connection)

          try {
            while (true) {
              val nextFinStreamId = LongByReference()
              if (!Quiche.library.quiche_stream_iter_next(readableIterator, nextFinStreamId).toBoolean()) {
                break
              }

              // Reads at most 65536 bytes per stream per pass; any remainder is read on a later
              // pass.
              val streamRecv = Quiche.library.quiche_conn_stream_recv(connection, nextFinStreamId.value,
                                                                      sendBuf, sendBuf.capacity().toNativeSize(), readyByte).toLong()
              assertQuicheError(decodeString(1336127580 - 31437, -1336127580 + 43618, key), streamRecv)

              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(1336127580 - 31440, -1336127580 + 16919, key) + nextFinStreamId.value
                             + " " + streamRecv + decodeString(1336127580 - 31439, -1336127580 + 36462, key))
              }

              // Copies exactly the bytes read, since sendBuf is overwritten later.
              receivedQueue.add(sendBuf.array().copyOf(streamRecv.toInt()))

              // The stream is finished, so the connection gets closed
              if (readyByte.get(0).toBoolean()) {
                logger.info(name + decodeString(1336127580 - 31450, 1336127580 - 27543, key))
                val closeResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0L, Pointer.NULL, 0.toNativeSize())
                // A failed close is only logged; the state is set to UnknownState either way.
                if (closeResult < 0) {
                  logger.warn(decodeString(1336127580 - 31449, -1336127580 + 28931, key) + getQuicheErrorName(closeResult))
                }
                myConnectionState.set(UnknownState)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(readableIterator)
          }
        }

        // Queried again because the receive phase may have changed the handshake state.
        val established = Quiche.library.quiche_conn_is_established(connection).toBoolean()
        val inEarlyData = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()

        if (logger.isTraceEnabled) {
          logger.trace(name + decodeString(1336127580 - 31452, -1336127580 + 29720, key) + established
                       + decodeString(1336127580 - 31451, -1336127580 + 15684, key) + inEarlyData)
        }

        //If we have data to send, we send it
        if (established || inEarlyData) {
          while (true) {
            val sendData = toSendQueue.poll() ?: break //No more data to send

            // Stream 4 is a client-initiated bidirectional stream in QUIC numbering. The fin flag
            // is false, so the stream stays open.
            val sendBytes = Quiche.library.quiche_conn_stream_send(connection, 4, sendData, sendData.size.toNativeSize(),
                                                                   false.toByte()).toLong()
            // Done means quiche cannot take any more data now. The whole payload goes back to the
            // head of the queue, and sending stops for this pass.
            if (sendBytes.isQuicheErrDone) {
              if (logger.isTraceEnabled) {
                logger.trace(decodeString(1336127580 - 31446, -1336127580 + 30509, key) + sendData.size)
              }
              addToSendQueue(sendData)
              break
            }

            assertQuicheError(decodeString(1336127580 - 31445, -1336127580 + 28993, key), sendBytes)

            // A count larger than the payload is not expected, so it aborts the thread through the
            // Throwable handler.
            if (sendBytes > sendData.size) {
              throw IOException(decodeString(1336127580 - 31448, 1336127580 - 31033, key) + sendBytes
                                + decodeString(1336127580 - 31447, 1336127580 - 13708, key) + sendData.size)
            }

            // Example: a 1000-byte payload with 600 accepted puts the 400-byte tail back first.
            // The next poll retries it. If nothing was accepted, the loop stops so it does not
            // spin.
            if (sendBytes < sendData.size) {
              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(1336127580 - 31394, -1336127580 + 13601, key) + sendBytes
                             + decodeString(1336127580 - 31393, -1336127580 + 14676, key) + sendData.size)
              }
              addToSendQueue(sendData.copyOfRange(sendBytes.toInt(), sendData.size))
              if (sendBytes == 0L) {
                break
              }
            }
          }
        }

        // Send packets until quiche has nothing more to write
        while (true) {
          // Each packet is produced from the start of the shared buffer.
          sendBuf.rewind()
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1336127580 - 31396, 1336127580 - 23665, key) + sendBuf.capacity()
                         + decodeString(1336127580 - 31395, -1336127580 + 31446, key) + sendBuf.printToString())
          }
          val quicheSendInfo = quiche_send_info(sendInfoMemory)

          //Since we are using datagrams we can send pay up to 65KB limit
          val bytesWrote = Quiche.library.quiche_conn_send(connection, sendBuf, sendBuf.capacity().toNativeSize(),
                                                           quicheSendInfo).toLong()

          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1336127580 - 31390, 1336127580 - 32431, key) + bytesWrote
                         + decodeString(1336127580 - 31389, 1336127580 - 12786, key))
          }

          // quiche signals Done when no packet is left, so each earlier pass of this loop sends
          // exactly one datagram.
          if (bytesWrote.isQuicheErrDone) {
            break //No data to write
          }

          assertQuicheError(decodeString(1336127580 - 31392, -1336127580 + 28375, key), bytesWrote)

          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1336127580 - 31391, -1336127580 + 23018, key) + bytesWrote
                         + decodeString(1336127580 - 31402, -1336127580 + 15576, key))
          }

          try {
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(1336127580 - 31401, 1336127580 - 22189, key) + bytesWrote
                           + decodeString(1336127580 - 31404, 1336127580 - 21439, key) + localSocket.localAddress.printToString()
                           + decodeString(1336127580 - 31403, -1336127580 + 20513, key) + peer.printToString())
            }
            // Sends only the bytes quiche wrote. The destination is always `peer`; the address in
            // quiche_send_info is not consulted.
            localSocket.send(sendBuf.array().copyOf(bytesWrote.toInt()), peer)
          }
          catch (e: IOException) {
            // A failed send is only logged; the loop goes on and leaves recovery of the lost
            // packet to QUIC.
            logger.warn(name + decodeString(1336127580 - 31400, -1336127580 + 30497, key) + e.message, e)
          }
        }
      }
      stoppedNormally = true
    }
    catch (_: InterruptedException) {
      logger.info(name + decodeString(1336127580 - 31410, -1336127580 + 19910, key))
    }
    catch (t: Throwable) {
      // Any other failure, including an IOException from a bad send count, ends the loop and is
      // published as ErrorStatus.
      logger.warn(name + decodeString(1336127580 - 31412, -1336127580 + 13941, key) + t.message, t)
      myConnectionState.set(ErrorStatus(t))
    }
    finally {
      // Runs on every exit path. The thread is the sole user of the handle, so nothing touches it
      // after this.
      Quiche.library.quiche_conn_free(connection)
      sendInfoMemory.clear()

      logger.info(name + (if (stoppedNormally) decodeString(1336127580 - 31399, 1336127580 - 29030, key)
                          else decodeString(1336127580 - 31409, 1336127580 - 32387, key)))
    }
  }

  /**
   * addFirst puts requeued data ahead of payloads queued later. The wakeup makes the next pass
   * start without waiting for the timer.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  override val connected: ConnectedProperty
    get() = myConnectionState

  private companion object {
    /**
     * Filled once at class initialisation; holds the string table that decodeString reads by slot,
     * with 60 slots.
     */
    private val stringTable: Array<String?>
    /**
     * Per-slot cache of decoded strings, so each slot is transformed at most once.
     */
    private val stringCache: Array<String?>

    // Encoded string table
    init {
      val decoded = arrayOfNulls<String>(60)
      var count = 0
      var data = ""
      var chunkLength = 8
      var mask = 11
      var position = -1
      var onSecondBlock = false
      // Walks `data` in chunks. Each chunk's characters are XORed with `mask` combined with a
      // repeating cycle of seven constants. The character after a chunk gives the next chunk's
      // length, and the `position++` at the top skips it. After the first block the state resets
      // with a new mask and starting length, and the loop ends after the second block.
      while (true) {
        position++
        if (data.isNotEmpty()) {
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          val mix = when (j % 7) { 0 -> 49; 1 -> 91; 2 -> 99; 3 -> 116; 4 -> 3; 5 -> 18; else -> 105 }
          chars[j] = (chars[j].code xor (mask xor mix)).toChar()
          j++
        }
        while (j < chars.size)
        decoded[count++] = String(chars).intern()
        }
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (onSecondBlock) {
          break
        }
        data = ""
        chunkLength = '!'.code
        position = -1
        mask = 67
        onSecondBlock = true
      }
      stringTable = decoded
      stringCache = arrayOfNulls(60)
    }

    /**
     * Maps `index`, `key` and a constant to a 16-bit table slot and returns the cached result when
     * present. Otherwise, a lookup on the first character's low byte picks `shift`. Two running
     * keys start from the low and second bytes of `seed xor key`, each reduced by `shift` modulo
     * 256. Characters at even and odd positions are XORed with their own key. After each
     * character, its key is rotated right by three within a byte and XORed with the new character.
     * The result is interned and cached.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xffffe6b8.toInt()) and 0xffff
      stringCache[slot]?.let { return it }
      val chars = stringTable[slot]?.toCharArray() ?: return ""
      val shift = when (chars[0].code and 0xff) {
        0 -> 34; 1 -> 62; 2 -> 250; 3 -> 104; 4 -> 167; 5 -> 52; 6 -> 168; 7 -> 120; 8 -> 113; 9 -> 68
        10 -> 130; 11 -> 159; 12 -> 204; 13 -> 38; 14 -> 98; 15 -> 166; 16 -> 177; 17 -> 153; 18 -> 32; 19 -> 202
        20 -> 89; 21 -> 24; 22 -> 160; 23 -> 107; 24 -> 246; 25 -> 86; 26 -> 221; 27 -> 187; 28 -> 190; 29 -> 143
        30 -> 171; 31 -> 148; 32 -> 220; 33 -> 200; 34 -> 197; 35 -> 205; 36 -> 229; 37 -> 198; 38 -> 206; 39 -> 54
        40 -> 12; 41 -> 149; 42 -> 45; 43 -> 155; 44 -> 238; 45 -> 179; 46 -> 170; 47 -> 134; 48 -> 91; 49 -> 26
        50 -> 56; 51 -> 203; 52 -> 70; 53 -> 224; 54 -> 192; 55 -> 151; 56 -> 49; 57 -> 63; 58 -> 193; 59 -> 137
        60 -> 127; 61 -> 57; 62 -> 40; 63 -> 106; 64 -> 11; 65 -> 215; 66 -> 69; 67 -> 21; 68 -> 135; 69 -> 47
        70 -> 207; 71 -> 116; 72 -> 145; 73 -> 30; 74 -> 213; 75 -> 209; 76 -> 146; 77 -> 219; 78 -> 46; 79 -> 242
        80 -> 1; 81 -> 232; 82 -> 84; 83 -> 112; 84 -> 28; 85 -> 237; 86 -> 59; 87 -> 20; 88 -> 9; 89 -> 96
        90 -> 222; 91 -> 244; 92 -> 109; 93 -> 249; 94 -> 37; 95 -> 115; 96 -> 211; 97 -> 239; 98 -> 132; 99 -> 129
        100 -> 201; 101 -> 254; 102 -> 16; 103 -> 194; 104 -> 185; 105 -> 128; 106 -> 240; 107 -> 251; 108 -> 61; 109 -> 67
        110 -> 119; 111 -> 241; 112 -> 172; 113 -> 55; 114 -> 43; 115 -> 81; 116 -> 191; 117 -> 173; 118 -> 22; 119 -> 243
        120 -> 230; 121 -> 245; 122 -> 101; 123 -> 121; 124 -> 18; 125 -> 195; 126 -> 125; 127 -> 74; 128 -> 76; 129 -> 189
        130 -> 233; 131 -> 236; 132 -> 75; 133 -> 42; 134 -> 169; 135 -> 64; 136 -> 72; 137 -> 212; 138 -> 94; 139 -> 176
        140 -> 124; 141 -> 58; 142 -> 97; 143 -> 162; 144 -> 100; 145 -> 39; 146 -> 165; 147 -> 154; 148 -> 15; 149 -> 50
        150 -> 44; 151 -> 247; 152 -> 99; 153 -> 131; 154 -> 252; 155 -> 80; 156 -> 29; 157 -> 73; 158 -> 13; 159 -> 23
        160 -> 83; 161 -> 41; 162 -> 144; 163 -> 95; 164 -> 255; 165 -> 118; 166 -> 217; 167 -> 216; 168 -> 66; 169 -> 48
        170 -> 181; 171 -> 82; 172 -> 161; 173 -> 105; 174 -> 60; 175 -> 36; 176 -> 136; 177 -> 90; 178 -> 77; 179 -> 3
        180 -> 122; 181 -> 183; 182 -> 163; 183 -> 234; 184 -> 0; 185 -> 180; 186 -> 102; 187 -> 156; 188 -> 225; 189 -> 158
        190 -> 8; 191 -> 53; 192 -> 139; 193 -> 108; 194 -> 117; 195 -> 71; 196 -> 33; 197 -> 157; 198 -> 184; 199 -> 218
        200 -> 19; 201 -> 92; 202 -> 25; 203 -> 17; 204 -> 228; 205 -> 6; 206 -> 227; 207 -> 199; 208 -> 88; 209 -> 2
        210 -> 93; 211 -> 5; 212 -> 150; 213 -> 178; 214 -> 111; 215 -> 142; 216 -> 133; 217 -> 31; 218 -> 103; 219 -> 140
        220 -> 231; 221 -> 14; 222 -> 175; 223 -> 214; 224 -> 188; 225 -> 223; 226 -> 248; 227 -> 226; 228 -> 78; 229 -> 208
        230 -> 35; 231 -> 10; 232 -> 65; 233 -> 147; 234 -> 123; 235 -> 164; 236 -> 27; 237 -> 87; 238 -> 182; 239 -> 235
        240 -> 186; 241 -> 174; 242 -> 196; 243 -> 114; 244 -> 138; 245 -> 210; 246 -> 253; 247 -> 152; 248 -> 79; 249 -> 141
        250 -> 7; 251 -> 110; 252 -> 4; 253 -> 126; 254 -> 85
        else -> 51
      }
      val mixed = seed xor key
      // Keeps the key in 0..255; for example, a low byte of 10 with shift 34 gives -24, then 232.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      stringCache[slot] = result
      return result
    }
  }
}
