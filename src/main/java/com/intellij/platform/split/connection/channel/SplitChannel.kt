/*
 * Wraps a byte channel so that reads go straight through while writes are copied into a queue and
 * sent later by a daemon thread started in the constructor. write() checks the channel's state,
 * queues a copy of the caller's bytes and returns at once. runFlushLoop waits for queued data,
 * sleeps for flushDelay so more buffers can gather, then writeQueued sends the whole batch with
 * one gathering write. Unexpected flush errors are stored in failure, which stops the loop and
 * makes later write() calls rethrow; any write error closes the channel if it is still open. When
 * the lifetime ends, the flush thread is joined and interrupted on the application executor.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.retry.NamedItem
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * T must be both ByteChannel and GatheringByteChannel because reads use the single-buffer read
 * while the flush thread writes an array of buffers at once.
 */
internal class SplitChannel<T>(private val lifetime: Lifetime, private val connectionName: String, private val channel: T, private val flushDelay: Duration) : NamedItem, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Unbounded queue fed by callers of write() and drained only by the flush thread, so put never
   * waits for capacity.
   */
  private val pending = LinkedBlockingQueue<ByteBuffer>()
  /**
   * Error set by recordFailure on the flush thread and read by callers of write(); while it is
   * non-null the flush loop stops and every write() throws this same instance.
   */
  private val failure = AtomicReference<Throwable?>()
  /**
   * Decoded prefix plus the connection name, used as the prefix of every log line of this
   * instance.
   */
  override val name: String = decodeString(-1415229455, -1415232662, 11211279869597L.toInt()) + connectionName

  init {
    // The thread gets this instance before construction ends, so pending and failure must stay
    // declared above this block; otherwise the thread could see them uninitialized.
    val flushThread = thread(isDaemon = true, name = decodeString(-1415229450, 1415228100, 11211279869597L.toInt()) + connectionName,
                             priority = Thread.MAX_PRIORITY) { runFlushLoop(this) }
    // onTerminationIfAlive returns false when the lifetime has already ended, and the thread is
    // then stopped at once so it cannot outlive that lifetime.
    if (!lifetime.onTerminationIfAlive { stopFlushThreadAsync(flushThread) }) stopFlushThreadAsync(flushThread)
  }

  override fun isOpen(): Boolean = channel.isOpen

  override fun close() {
    LOG.trace { name + decodeString(-1609644363, 1609660503, 102552543768540L.toInt()) }
    channel.close()
  }

  /**
   * Reads bypass the queue and go straight to the wrapped channel.
   */
  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  /**
   * The returned count is the number of bytes accepted into the queue, not bytes sent; errors from
   * sending appear only on later calls.
   */
  override fun write(src: ByteBuffer): Int {
    // A closed channel or an ended lifetime rejects the write before anything is queued.
    if (!isOpen() || lifetime.isNotAlive) {
      LOG.trace { name + decodeString(-874064069, -874060506, 108848230252125L.toInt()) + isOpen() + decodeString(-874064072, 874068778, 108848230252125L.toInt()) + lifetime.isAlive }
      throw ClosedChannelException()
    }

    // Rethrows on the caller's thread an error that the flush thread recorded.
    val throwable = failure.get()
    if (throwable != null) {
      LOG.trace { name + decodeString(-874064071, -874076914, 108848230252125L.toInt()) }
      throw throwable
    }

    val remaining = src.remaining()
    // An empty source, such as position 10 with limit 10, returns 0 and queues nothing.
    if (remaining <= 0) return 0

    // Queue a copy of the remaining bytes for the flush thread
    pending.put(ByteBuffer.wrap(src.copyRemaining()))
    LOG.trace { name + decodeString(-874064066, -874061767, 108848230252125L.toInt()) + remaining + decodeString(-874064065, -874069692, 108848230252125L.toInt()) }
    return remaining
  }

  /**
   * firstElement is the buffer the flush loop already took from the queue; it goes first so byte
   * order is kept.
   */
  private fun writeQueued(firstElement: ByteBuffer? = null) {
    val queued: MutableList<ByteBuffer> = ArrayList()
    firstElement?.let { queued.add(it) }

    // Takes everything queued so far, so many small writes go out together in one gathering write.
    pending.drainTo(queued)
    if (queued.isEmpty()) {
      return
    }

    try {
      // The array holds the same buffer objects as queued, so the hasRemaining check below sees
      // how far each write got.
      val buffers = queued.toTypedArray()
      LOG.trace { name + decodeString(-1801408571, 1801419811, 46095390426788L.toInt()) + queued.sumOf { it.remaining() } + decodeString(-1801408572, -1801394973, 46095390426788L.toInt()) }
      // A gathering write may send only part of the data, so it repeats until every buffer is
      // empty.
      while (queued.any { it.hasRemaining() }) {
        channel.write(buffers)
      }
    }
    catch (e: ClosedByInterruptException) {
      handleWriteFailure(e, queued)
    }
    catch (e: InterruptedException) {
      handleWriteFailure(e, queued)
    }
    catch (e: ClosedChannelException) {
      handleWriteFailure(e, queued)
    }
    catch (e: NeedsWriteException) {
      handleWriteFailure(e, queued)
    }
    catch (t: Throwable) {
      // Any other error is recorded first so that later write() calls throw it and the flush loop
      // ends.
      recordFailure(t)
      handleWriteFailure(t, queued)
    }
  }

  private fun stopFlushThreadAsync(flushThread: Thread) {
    LOG.trace { name + decodeString(2121230568, -2121206085, 2153952346519L.toInt()) }
    // The join runs on the shared executor so that the lifetime's termination callback does not
    // wait up to about a second.
    AppExecutorUtil.getAppExecutorService().execute { joinAndInterrupt(flushThread, this) }
  }

  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    LOG.warn(name + decodeString(2080112063, 2080089996, 137643031794881L.toInt()), t)

    // Bytes left in any buffer were not sent and are dropped, which gets a separate warning.
    val hasRemaining = buffers.any { it.hasRemaining() }
    if (hasRemaining) {
      LOG.warn(name + decodeString(2080112060, 2080103169, 137643031794881L.toInt()))
    }

    // Closing only an open channel keeps repeated failures from closing it again.
    if (!isOpen()) return

    LOG.info(name + decodeString(2080112061, 2080094136, 137643031794881L.toInt()))
    close()
  }

  private fun recordFailure(t: Throwable) {
    // An error whose message contains a certain text, in any case, is only logged with the open
    // state and not stored, so write() keeps accepting data.
    if (t.message?.contains(decodeString(-1875030166, -1875048714, 59349733123601L.toInt()), ignoreCase = true) == true) {
      LOG.warn(name + decodeString(-1875030165, 1875019242, 59349733123601L.toInt()) + isOpen())
      return
    }

    LOG.warn(name + decodeString(-1875030168, 1875038283, 59349733123601L.toInt()), t)
    failure.set(t)
  }

  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the encoded string table
    init {
      // Fills up to 32 table slots; decodedStrings below has the same size and caches the results
      // of decodeString.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 8
      var offset = -1
      var key = 23
      var secondBlob = false
      // Each pass decodes one chunk by XORing each char with the key XOR a mask that cycles
      // through seven values, then reads the next chunk's length from the char right after it;
      // once one blob is used up, the loop moves on to a second blob with its own first length and
      // key and stops after that.
      while (true) {
        offset++
        if (blob.isNotEmpty()) {
        val chunk = blob.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 112
            1 -> 35
            2 -> 45
            3 -> 64
            4 -> 76
            5 -> 31
            else -> 84
          }
          chunk[j] = (chunk[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chunk.size)
        strings[count++] = String(chunk).intern()
        }
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (secondBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 55
        offset = -1
        key = 12
        secondBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    /**
     * Lives in the companion and gets the instance as a parameter, so the thread lambda only
     * passes this.
     */
    private fun runFlushLoop(splitChannel: SplitChannel<*>) {
      LOG.debug(decodeString(2118498265, -2118502502, 76422529572513L.toInt()) + splitChannel.connectionName + decodeString(2118498262, -2118507842, 76422529572513L.toInt()))
      try {
        // The loop runs until an error is recorded or the thread is interrupted by
        // joinAndInterrupt.
        while (splitChannel.failure.get() == null && !Thread.currentThread().isInterrupted) {
          LOG.trace { splitChannel.name + decodeString(2118498263, 2118489411, 76422529572513L.toInt()) }
          // The one-second timeout makes the loop recheck failure and the interrupt flag at least
          // once a second; on timeout first is null and writeQueued just drains whatever is there.
          val first = splitChannel.pending.poll(1000, TimeUnit.MILLISECONDS)
          LOG.trace { splitChannel.name + decodeString(2118498260, 2118506608, 76422529572513L.toInt()) + splitChannel.pending.size }
          // With a flushDelay of 5 ms, every write() made during those 5 ms goes into the same
          // gathering write as first.
          Thread.sleep(splitChannel.flushDelay.toLong(DurationUnit.MILLISECONDS))
          splitChannel.writeQueued(first)

          // Keeps draining while data keeps arriving, but stops as soon as a failure is recorded.
          while (splitChannel.pending.isNotEmpty()) {
            if (splitChannel.failure.get() != null) {
              break
            }
            splitChannel.writeQueued()
          }
        }
      }
      catch (e: InterruptedException) {
        LOG.debug { splitChannel.name + decodeString(2118498261, 2118497330, 76422529572513L.toInt()) }
      }
      catch (t: Throwable) {
        // Any other error ends the flush thread for good, and queued data is no longer sent.
        LOG.error(splitChannel.name + decodeString(2118498258, -2118487029, 76422529572513L.toInt()) + t.message, t)
      }
      LOG.debug { splitChannel.name + decodeString(2118498259, -2118511386, 76422529572513L.toInt()) }
    }

    /**
     * Waits 500 ms so the thread can finish on its own, interrupts it, then waits another 500 ms;
     * a thread still alive after that is only logged.
     */
    private fun joinAndInterrupt(flushThread: Thread, splitChannel: SplitChannel<*>) {
      val defaultErrorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
      try {
        flushThread.join(500)
        flushThread.interrupt()
        flushThread.join(500)

        if (flushThread.isAlive) {
          LOG.warn(splitChannel.name + decodeString(307184775, 307188755, 82428705156598L.toInt()))
        }
      } catch (t: Throwable) {
        val throwableMessage = t.javaClass.name + " " + t.message
        defaultErrorLogger.error(decodeString(307184774, 307187261, 82428705156598L.toInt()) + throwableMessage, t)
      }
    }

    // Decodes and caches the string at the slot selected by index and key
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR a constant; it must fall in 0..31 or the
      // array access throws.
      val slot = (index xor key xor 0xffffe96f.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        // An empty slot yields an empty string, and nothing is cached for it.
        val chars = encodedStrings[slot]?.toCharArray() ?: return ""
        // The low byte of the first encoded char picks a shift from a 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 247
          1 -> 241
          2 -> 86
          3 -> 149
          4 -> 54
          5 -> 84
          6 -> 82
          7 -> 15
          8 -> 6
          9 -> 233
          10 -> 151
          11 -> 237
          12 -> 128
          13 -> 100
          14 -> 8
          15 -> 11
          16 -> 141
          17 -> 220
          18 -> 42
          19 -> 184
          20 -> 7
          21 -> 146
          22 -> 246
          23 -> 91
          24 -> 60
          25 -> 121
          26 -> 104
          27 -> 62
          28 -> 87
          29 -> 25
          30 -> 164
          31 -> 116
          32 -> 224
          33 -> 52
          34 -> 96
          35 -> 70
          36 -> 119
          37 -> 72
          38 -> 235
          39 -> 103
          40 -> 212
          41 -> 150
          42 -> 221
          43 -> 28
          44 -> 0
          45 -> 64
          46 -> 155
          47 -> 245
          48 -> 67
          49 -> 106
          50 -> 226
          51 -> 29
          52 -> 139
          53 -> 252
          54 -> 173
          55 -> 85
          56 -> 167
          57 -> 65
          58 -> 76
          59 -> 217
          60 -> 163
          61 -> 200
          62 -> 251
          63 -> 71
          64 -> 222
          65 -> 213
          66 -> 240
          67 -> 34
          68 -> 17
          69 -> 26
          70 -> 101
          71 -> 23
          72 -> 178
          73 -> 253
          74 -> 44
          75 -> 20
          76 -> 193
          77 -> 95
          78 -> 50
          79 -> 159
          80 -> 112
          81 -> 81
          82 -> 113
          83 -> 38
          84 -> 78
          85 -> 156
          86 -> 145
          87 -> 171
          88 -> 196
          89 -> 132
          90 -> 207
          91 -> 10
          92 -> 110
          93 -> 43
          94 -> 210
          95 -> 12
          96 -> 187
          97 -> 102
          98 -> 208
          99 -> 107
          100 -> 175
          101 -> 238
          102 -> 46
          103 -> 48
          104 -> 177
          105 -> 21
          106 -> 216
          107 -> 89
          108 -> 185
          109 -> 157
          110 -> 75
          111 -> 109
          112 -> 197
          113 -> 215
          114 -> 152
          115 -> 186
          116 -> 55
          117 -> 59
          118 -> 201
          119 -> 136
          120 -> 206
          121 -> 135
          122 -> 49
          123 -> 39
          124 -> 223
          125 -> 3
          126 -> 115
          127 -> 254
          128 -> 90
          129 -> 189
          130 -> 231
          131 -> 73
          132 -> 234
          133 -> 250
          134 -> 142
          135 -> 204
          136 -> 236
          137 -> 179
          138 -> 202
          139 -> 57
          140 -> 140
          141 -> 214
          142 -> 120
          143 -> 53
          144 -> 37
          145 -> 127
          146 -> 183
          147 -> 97
          148 -> 93
          149 -> 161
          150 -> 130
          151 -> 249
          152 -> 111
          153 -> 166
          154 -> 22
          155 -> 181
          156 -> 88
          157 -> 123
          158 -> 27
          159 -> 174
          160 -> 153
          161 -> 114
          162 -> 5
          163 -> 192
          164 -> 129
          165 -> 244
          166 -> 190
          167 -> 40
          168 -> 158
          169 -> 92
          170 -> 180
          171 -> 137
          172 -> 124
          173 -> 122
          174 -> 68
          175 -> 228
          176 -> 108
          177 -> 77
          178 -> 165
          179 -> 2
          180 -> 133
          181 -> 203
          182 -> 211
          183 -> 176
          184 -> 61
          185 -> 36
          186 -> 170
          187 -> 51
          188 -> 33
          189 -> 144
          190 -> 99
          191 -> 168
          192 -> 248
          193 -> 69
          194 -> 9
          195 -> 195
          196 -> 80
          197 -> 191
          198 -> 225
          199 -> 31
          200 -> 255
          201 -> 138
          202 -> 160
          203 -> 74
          204 -> 58
          205 -> 126
          206 -> 118
          207 -> 148
          208 -> 209
          209 -> 143
          210 -> 63
          211 -> 79
          212 -> 182
          213 -> 32
          214 -> 47
          215 -> 66
          216 -> 205
          217 -> 218
          218 -> 94
          219 -> 154
          220 -> 229
          221 -> 1
          222 -> 117
          223 -> 242
          224 -> 172
          225 -> 198
          226 -> 162
          227 -> 30
          228 -> 105
          229 -> 4
          230 -> 188
          231 -> 227
          232 -> 169
          233 -> 45
          234 -> 24
          235 -> 14
          236 -> 232
          237 -> 243
          238 -> 131
          239 -> 35
          240 -> 41
          241 -> 83
          242 -> 194
          243 -> 147
          244 -> 13
          245 -> 199
          246 -> 18
          247 -> 134
          248 -> 230
          249 -> 125
          250 -> 219
          251 -> 19
          252 -> 16
          253 -> 98
          254 -> 56
          else -> 239
        }
        // Two 8-bit start keys come from the low and second bytes of seed XOR key minus the shift,
        // wrapped into 0..255; a low byte of 10 with a shift of 20 gives -10, then 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys; after each char its key is rotated right by 3
        // within 8 bits and XORed with the decoded char, so each key depends on all earlier output
        // at that parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
