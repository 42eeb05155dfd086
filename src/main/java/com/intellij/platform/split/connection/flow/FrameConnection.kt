/*
 * Gives a stream of data frames reliable, ordered delivery over a transport that can be swapped
 * out. sendBytes puts an unnumbered frame on an unbounded channel. A coroutine tied to the
 * lifetime numbers each frame, keeps it in pendingFrames until the peer confirms it, and sends it
 * while a transport is attached and no resync is running. acceptData handles incoming data frames:
 * it drops pending frames the peer has confirmed and accepts only ids above the last one received.
 * After attachTransport, resendPendingFrames must run before new frames go out directly, and the
 * mutex keeps that replay from interleaving with live sends.
 */
package com.intellij.platform.split.connection.flow

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.channel.frame.ConfirmFrame
import com.intellij.platform.split.connection.channel.frame.ControlFrame
import com.intellij.platform.split.connection.channel.frame.DataFrame
import com.intellij.platform.split.connection.channel.frame.ErrorFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.channel.frame.FrameCodec
import com.intellij.platform.split.connection.retry.FrameSender
import com.intellij.platform.split.connection.retry.NamedItem
import com.intellij.platform.split.connection.creation.ClientSession
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * The lifetime bounds the coroutine started in init, id becomes part of name, and server only
 * picks the side label used in log messages.
 */
class FrameConnection(
    lifetime: Lifetime,
    id: String,
    server: Boolean,
) : NamedItem {

    /**
     * Prefix for almost every log message and error text in this class, built from a stored string
     * and the id.
     */
    override val name: String = decodeString(-1773508170 + -(-1204).toChar().code, 1773639240 - (-52).toChar().code, 135911718699277L.toInt()) + id + ""

    // Number given to the next outgoing data frame
    private val outgoingFrameId = AtomicInteger(1)

    /**
     * Highest messageId accepted from the peer. It starts at 0, so the first frame expected is 1,
     * the same number outgoingFrameId starts from. It travels back to the peer as the confirmation
     * inside every outgoing data frame and inside the reconnect request.
     */
    private val lastReceivedFrameId = AtomicInteger(0)

    /**
     * Label inserted into log messages, chosen by the server flag.
     */
    private val side = if (server) "" else ""

    /**
     * Unbounded, so trySend never fails for lack of room, only once the channel is closed when the
     * lifetime terminates.
     */
    private val outgoing = Channel<DataFrame>(Channel.UNLIMITED)
    /**
     * Transport used for every send and receive; disconnect sets it to null, after which getSender
     * throws.
     */
    private val currentTransportInfo = AtomicReference<ClientSession?>(null)
    /**
     * Held by the outgoing loop around numbering and sending, and by resendPendingFrames around
     * the replay, so a new frame cannot be sent between two resent ones.
     */
    private val mutex = Mutex()

    // Set on attach; cleared once the pending frames were resent over that transport
    private val lastTransportInfo = AtomicReference<ClientSession?>(null)


    /** Requires active [ClientSession] */
    private fun getSender(): FrameSender {
        // Throws IllegalStateException when no transport is attached. Callers named "IfConnected"
        // therefore still fail without a transport and only test isConnected on an existing one.
        val transport = currentTransportInfo.get() ?: error(name + decodeString(-1841271360 - -11170, -1841271360 - -20769, 79540340602371L.toInt()))
        return transport.sender
    }

    fun attachTransport(transportInfo: ClientSession) {
        // lastTransportInfo is set before currentTransportInfo. The outgoing loop sends directly
        // only when current is set and last is null. The reverse order could let it send a new
        // frame on the new transport before the older pending frames are resent.
        lastTransportInfo.set(transportInfo)
        currentTransportInfo.set(transportInfo)
    }

    /**
     * Sends data as specific ordering.
     */
    fun sendBytes(bytes: ByteArray) {
        // The messageId 0 is a placeholder that the outgoing loop replaces. The second field
        // carries the current receive position as the confirmation piggybacked for the peer.
        val nextFrameId = lastReceivedFrameId.get()
        sendFrame(DataFrame(0, nextFrameId, bytes))
    }

    /**
     * Routing is by frame type. Control and error frames bypass the pending queue and are sent at
     * once, or not at all. Data frames are queued, so they are numbered and can be replayed. Any
     * other Frame subtype is only logged as an error and not sent.
     */
    fun sendFrame(frame: Frame) {
        val salt = 69221087850237L.toInt()
        when (frame) {
            is ControlFrame -> sendIfConnected(frame)
            is DataFrame -> {
                sendData(frame)
            }
            is ErrorFrame -> sendErrorIfConnected(frame)
            else -> logger.error(decodeString(900057690 - 18634, -900057690 - -11243, salt) + ControlFrame::class.simpleName +
                                 decodeString(900057690 - 18633, -900057690 - 1973, salt) + DataFrame::class.simpleName +
                                 decodeString(900057690 - 18632, 900057690 - 18550, salt) + frame +
                                 decodeString(900057690 - 18631, 900057690 - 11701, salt))
        }
    }

    private fun sendErrorIfConnected(frame: ErrorFrame) {
        // Error frames are not kept for resend, so a frame sent while the sender is disconnected
        // is lost.
        if (getSender().isConnected) dispatchFrame(frame)
    }

    private fun sendIfConnected(frame: ControlFrame) {
        // A control frame that arrives while disconnected is dropped without a log entry.
        if (getSender().isConnected) {
            val salt = 124726910457036L.toInt()
            logger.trace {
                name + decodeString(-1060225230 - -31859, -1060225230 - -16682, salt) + side +
                decodeString(-1060225230 - -31858, -1060225230 - -(-30790).toChar().code, salt) + frame
            }
            dispatchFrame(frame)
        }
    }

    private fun sendData(frame: DataFrame) {
        // Never suspends or blocks: the frame only joins the channel, and numbering and sending
        // happen later on the IO coroutine.
        offerOutgoing(frame)
    }

    suspend fun receiveControl(): ControlFrame {
        val salt = 55443732165018L.toInt()
        logger.trace { name + decodeString(655350 + 24315, 655350 + 16954, salt) + currentTransportInfo.get()?.name }
        // Receives on the current transport's sender, so it must not run while no transport is
        // attached.
        val frame = try {
            getSender().receive()
        }
        catch (th: Throwable) {
            // Cancellation is expected when the lifetime ends or the caller is cancelled, so only
            // other failures are logged as warnings. Every failure is rethrown in either case.
            if (th !is CancellationException) {
                logger.warn(th)
            }
            logger.trace { name + decodeString(655350 + 24313, -655350 - 16292, salt) }
            throw th
        }
        logger.trace { name + decodeString(655350 + 24314, 655350 + 12448, salt) }
        return frame
    }

    fun acceptData(frame: DataFrame): Boolean {
        val salt = 891966642851L.toInt()
        logger.trace {
            name + decodeString(1386589530 - 14213, 1386589530 - 31882, salt) + side +
            decodeString(1386589530 - 14216, 1386589530 - 13539, salt) + frame
        }
        // Confirmations are processed before the sequence check, so even a frame rejected as a
        // duplicate still releases pending frames the peer has acknowledged.
        processConfirmation(frame)
        val accepted = checkSequence(frame)
        logger.trace { name + decodeString(1386589530 - 14215, 1386589530 - 15000, salt) + accepted }
        return accepted
    }

    fun disconnect() {
        logger.info(name + decodeString(-1695390450 + -(-16816).toChar().code, -1695390450 + -(-25415).toChar().code, 66002457856461L.toInt()))
        // Only the transport references are cleared. Pending frames and both counters remain, so a
        // later attachTransport followed by resendPendingFrames can resume where the stream
        // stopped.
        resetTransports()
    }

    private fun offerOutgoing(frame: DataFrame) {
        // With an unbounded channel, failure means the channel is closed. If it was closed with a
        // cause, that cause is thrown to the sender; otherwise the call returns without throwing.
        checkSendResult(outgoing.trySend(frame))
    }

    private fun checkSendResult(result: ChannelResult<Unit>) {
        if (result.isSuccess) return
        val exception = result.exceptionOrNull() ?: return
        throw exception
    }

    private fun dispatchFrame(frame: Frame) {
        val salt = 101561209882945L.toInt()
        logger.trace {
            name + decodeString(1881771990 - 27043, 1881771990 - 10790, salt) + side +
            decodeString(1881771990 - 27034, -1881771990 - -4726, salt) + frame
        }
        // Both transport errors and the frame are kept: an IO or closed-channel failure is logged
        // and swallowed, so a data frame stays in pendingFrames and is replayed after the next
        // reconnect. Any other throwable is logged and rethrown to the caller.
        try {
            getSender().send(frame)
        }
        catch (th: Throwable) {
            if (th is ClosedChannelException || th is IOException) {
                logger.warn(name + decodeString(1881771990 - 27033, 1881771990 - 27197, salt) + th.message, th)
                logger.warn(name + decodeString(1881771990 - 27032, -1881771990 - -(-31407).toChar().code, salt))
            }
            else {
                logger.error(name + decodeString(1881771990 - 27031, -1881771990 - -21867, salt) + th.message)
                throw th
            }
        }
    }

    private fun processConfirmation(frame: DataFrame) {
        logger.trace { decodeString(15990540 + (-1401).toChar().code, -15990540 + -(-9717).toChar().code, 131765285639914L.toInt()) + frame }
        // remoteConfirmedId is the highest id the peer has accepted, so every pending frame up to
        // it can be released.
        removeConfirmed(frame.remoteConfirmedId)
    }

    /**
     * Checks for the obsolete sequence
     * @return true if we must accept it, false otherwise
     */
    private fun checkSequence(frame: DataFrame): Boolean {
        val salt = 64789760484459L.toInt()
        // Example: with lastReceivedFrameId 5, frame 6 is expected and accepted, and the counter
        // becomes 6.
        val expected = lastReceivedFrameId.get() + 1
        // A gap is only warned about, not refused. Frame 8 arriving after 5 still passes the next
        // test and moves the counter to 8.
        if (expected != frame.messageId) {
            logger.warn(name + decodeString(-178779480 + -(-107).toChar().code, -178779480 + -(-22480).toChar().code, salt) + side +
                        decodeString(-178779480 + -(-104).toChar().code, -178779480 + -(-13476).toChar().code, salt) + (lastReceivedFrameId.get() + 1) +
                        decodeString(-178779480 + -(-105).toChar().code, 178779480 + (-15664).toChar().code, salt) + frame.messageId + "")
        }
        // Ids at or below the last accepted one are duplicates, for instance frames replayed after
        // a reconnect that had already arrived. They are rejected so the caller does not deliver
        // them twice.
        if (lastReceivedFrameId.get() < frame.messageId) {
            logger.trace {
                name + decodeString(-178779480 + -(-134).toChar().code, -178779480 + -(-25493).toChar().code, salt) + lastReceivedFrameId.get() +
                decodeString(-178779480 + -(-135).toChar().code, -178779480 + -(-26056).toChar().code, salt) + frame.messageId + ""
            }
            lastReceivedFrameId.set(frame.messageId)
            return true
        }
        logger.warn(name + decodeString(-178779480 + -(-132).toChar().code, -178779480 + -(-14067).toChar().code, salt) + lastReceivedFrameId.get() +
                    decodeString(-178779480 + -(-133).toChar().code, 178779480 + (-8925).toChar().code, salt) + frame.messageId +
                    decodeString(-178779480 + -(-130).toChar().code, 178779480 + (-16146).toChar().code, salt))
        return false
    }

    /**
     * Asks the peer over the new transport which frames it has confirmed and resends the remaining pending frames.
     */
    suspend fun resendPendingFrames(originalTransport: ClientSession) {
        val salt = 125306064217426L.toInt()
        // Must run after attachTransport with the same session. Until it finishes,
        // lastTransportInfo stays set and the outgoing loop only queues new frames.
        logger.info(name + decodeString(-393341070 + -(-29344).toChar().code, -393341070 - 6544, salt) + pendingFrames.size)
        // The request tells the peer how far this side has received, and goes through sendFrame's
        // dispatch by type.
        sendFrame(FrameCodec.reconnectRequest(lastReceivedFrameId.get()))
        val response = receiveControl()
        // Any reply other than a ConfirmFrame fails with IllegalStateException. No frames are
        // resent then, and lastTransportInfo stays set.
        check(response is ConfirmFrame) { decodeString(-393341070 + -(-29343).toChar().code, 393341070 + 14238, salt) + response + "" }
        logger.debug { name + decodeString(-393341070 + -(-29342).toChar().code, -393341070 - 28502, salt) + response.confirmedId }
        // Drops what the peer already has, so only unconfirmed frames are replayed, in ascending
        // id order from the queue head.
        removeConfirmed(response.confirmedId)
        mutex.withLock {
            pendingFrames.forEachIndexed { index, frame ->
                logger.debug {
                    name + decodeString(-393341070 + -(-29357).toChar().code, -393341070 - 13425, salt) + (index + 1) +
                    decodeString(-393341070 + -(-29356).toChar().code, -393341070 - 16622, salt) + side +
                    decodeString(-393341070 + -(-29355).toChar().code, 393341070 + 16563, salt) + frame
                }
                // If another transport was attached meanwhile, or the coroutine was cancelled, the
                // whole function returns here. lastTransportInfo is left set, so the newer
                // transport's own resync does the replay, and live sends stay paused until then.
                if (currentTransportInfo.get() != originalTransport || !coroutineContext.isActive) {
                    return
                }
                // A failure on one frame is logged and the loop moves on, so the rest are still
                // attempted. The frame stays pending for a later replay.
                runCatching {
                    dispatchFrame(frame)
                }.getOrLogException(logger)
            }
            // Clears the resync marker only if it still names this session. That unblocks direct
            // sends in the outgoing loop without clearing a marker a newer attach has set.
            lastTransportInfo.compareAndExchange(originalTransport, null)
        }
    }

    /**
     * Example: pending 3, 4, 5 with confirmation 4 removes 3 (below), then 4 (equal), and stops,
     * leaving 5. Confirmation 2 removes nothing, because the head 3 is already above it. An empty
     * queue returns at once.
     */
    private fun removeConfirmed(remoteFrameConfirmedNumber: Int) {
        val salt = 123414359930328L.toInt()
        while (pendingFrames.isNotEmpty()) {
            val frame = peekPending()
            if (frame.messageId == remoteFrameConfirmedNumber) {
                dequeue()
                return
            }
            if (frame.messageId >= remoteFrameConfirmedNumber) {
                logger.trace {
                    name + decodeString(1525392660 - (-13708).toChar().code, 1525392660 - (-3767).toChar().code, salt) + side +
                    decodeString(1525392660 - (-13695).toChar().code, 1525261590 + (-7821).toChar().code, salt) + remoteFrameConfirmedNumber +
                    decodeString(1525392660 - (-13694).toChar().code, 1525392660 - (-16261).toChar().code, salt) + frame.messageId +
                    decodeString(1525392660 - (-13710).toChar().code, -1525261590 + -(-3761).toChar().code, salt) + remoteFrameConfirmedNumber + ""
                }
                return
            }
            logger.trace {
                name + decodeString(1525392660 - (-13708).toChar().code, 1525392660 - (-3767).toChar().code, salt) + side +
                decodeString(1525392660 - (-13693).toChar().code, -1525261590 + -(-3689).toChar().code, salt) + remoteFrameConfirmedNumber +
                decodeString(1525392660 - (-13692).toChar().code, 1525392660 - (-8607).toChar().code, salt) + frame.messageId +
                decodeString(1525392660 - (-13710).toChar().code, -1525261590 + -(-3761).toChar().code, salt) + remoteFrameConfirmedNumber + ""
            }
            dequeue()
        }
    }

    private fun resetTransports() {
        // current is cleared first, so the outgoing loop's condition fails from then on regardless
        // of last.
        currentTransportInfo.set(null)
        lastTransportInfo.set(null)
    }

    /**
     * Total bytesAlive of the frames in pendingFrames: it grows on enqueue and shrinks on dequeue,
     * so it measures data not yet confirmed by the peer.
     */
    private val pendingBytes = AtomicLong(0L)

    /**
     * Ordered by messageId, because frames are added only by the outgoing loop under the mutex, in
     * the order their ids are assigned.
     */
    private val pendingFrames = LinkedBlockingQueue<DataFrame>()

    init {
        // The coroutine runs on Dispatchers.IO, and termination of the lifetime closes outgoing,
        // which ends the for loop below. The second argument is the pollInterval setting.
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(
            decodeString(-1773508170 + -(-1205).toChar().code, -1773639240 - -(-6983).toChar().code, 135911718699277L.toInt()),
            ConnectionSettings.pollInterval.value,
            { outgoing.close() },
            Dispatchers.IO,
        ) {
            // Numbers outgoing data frames, keeps them until confirmed and sends them unless a transport is being resynchronized
            for (frame in outgoing) {
                // Frames queued through sendBytes pick up their final number here, for example 1,
                // then 2 and so on.
                mutex.withLock {
                    // Numbering and queuing both happen before the send, so every frame sent is
                    // already pending and can be replayed if the send fails.
                    val numbered = DataFrame(outgoingFrameId.getAndIncrement(), frame.remoteConfirmedId, frame.bytes)
                    enqueueData(numbered)
                    // During a resync (lastTransportInfo not null) the frame is only queued. The
                    // replay in resendPendingFrames sends it later in the right order, behind
                    // older frames.
                    if (currentTransportInfo.get() != null && lastTransportInfo.get() == null) {
                        dispatchFrame(numbered)
                    }
                }
            }
        }
    }


    fun getPendingBytes(): Long {
        // Lets callers see how much unconfirmed data is outstanding.
        return pendingBytes.get()
    }

    private fun peekPending(): DataFrame {
        // Returns null on an empty queue, so removeConfirmed calls it only after checking
        // isNotEmpty.
        return pendingFrames.peek()
    }

    private fun enqueueData(frame: DataFrame) {
        logger.trace { name + decodeString(-504881640 - -30587, 504881640 - (-27973).toChar().code, 85302850304710L.toInt()) + frame }
        // offer on an unbounded LinkedBlockingQueue does not block.
        pendingFrames.offer(frame)
        pendingBytes.addAndGet(frame.bytesAlive.toLong())
    }

    private fun dequeue(): DataFrame {
        val retVal = pendingFrames.poll()
        // Subtracts the same bytesAlive value that enqueueData added for this frame, keeping
        // pendingBytes equal to the queue's total.
        pendingBytes.addAndGet(-retVal.bytesAlive.toLong())
        return retVal!!
    }

    /**
     * Holds the stored strings that decodeString turns into the text of log messages and errors.
     */
    companion object {
        // String constants are kept encoded and decoded on first use
        private val encodedStrings: Array<String?>
        /**
         * Cache of already decoded strings, indexed like encodedStrings, so each slot is decoded
         * once.
         */
        private val decodedStrings: Array<String?>

        /**
         * Walks two data blocks in turn. Each block holds chunks whose length is given by the
         * character that follows the previous chunk, and each block has its own initial chunk
         * length and seed. Every chunk fills the next slot of the 51-entry array.
         */
        init {
            val strings = arrayOfNulls<String>(51)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 8
            var position = -1
            var seed = 30
            var secondBlock = false
            while (true) {
                position++
                if (data.isNotEmpty()) strings[count++] = decodeChunk(data.substring(position, position + chunkLength), seed)
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // The second block ends the loop; after the first, the variables are reset for the
                // second.
                if (secondBlock) break
                data = ""
                dataLength = "".length
                chunkLength = 9
                position = -1
                seed = 39
                secondBlock = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(51)
        }

        /**
         * Applies a per-character XOR of the seed combined with a mask that cycles every 7
         * positions, then interns the result.
         */
        private fun decodeChunk(chunk: String, seed: Int): String {
            val chars = chunk.toCharArray()
            var index = 0
            do {
                val mask = when (index % 7) {
                    0 -> 55
                    1 -> 76
                    2 -> 91
                    3 -> 115
                    4 -> 12
                    5 -> 40
                    else -> 64
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
                index++
            } while (index < chars.size)
            return String(chars).intern()
        }

        /**
         * Decodes lazily and caches the result. The slot comes from the low 16 bits of index, salt
         * and a fixed constant XORed together. A slot with no stored string yields an empty string
         * and is not cached.
         */
        private fun decodeString(index: Int, key: Int, salt: Int): String {
            val slot = (index xor salt xor 0xffffaf65.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]?.toCharArray() ?: return ""
                // The first character's low byte selects a shift from a fixed table, and the shift
                // is subtracted from both starting keys.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 27; 1 -> 14; 2 -> 36; 3 -> 252; 4 -> 61; 5 -> 113; 6 -> 179; 7 -> 132; 8 -> 198; 9 -> 200
                    10 -> 40; 11 -> 136; 12 -> 191; 13 -> 160; 14 -> 205; 15 -> 100; 16 -> 98; 17 -> 190; 18 -> 72; 19 -> 30
                    20 -> 117; 21 -> 197; 22 -> 73; 23 -> 52; 24 -> 109; 25 -> 99; 26 -> 142; 27 -> 161; 28 -> 166; 29 -> 227
                    30 -> 16; 31 -> 135; 32 -> 87; 33 -> 186; 34 -> 128; 35 -> 88; 36 -> 159; 37 -> 78; 38 -> 210; 39 -> 51
                    40 -> 156; 41 -> 122; 42 -> 183; 43 -> 18; 44 -> 119; 45 -> 104; 46 -> 21; 47 -> 255; 48 -> 94; 49 -> 57
                    50 -> 89; 51 -> 182; 52 -> 31; 53 -> 212; 54 -> 211; 55 -> 28; 56 -> 201; 57 -> 110; 58 -> 121; 59 -> 90
                    60 -> 17; 61 -> 167; 62 -> 196; 63 -> 193; 64 -> 32; 65 -> 76; 66 -> 165; 67 -> 178; 68 -> 47; 69 -> 15
                    70 -> 103; 71 -> 33; 72 -> 207; 73 -> 93; 74 -> 242; 75 -> 216; 76 -> 157; 77 -> 65; 78 -> 204; 79 -> 79
                    80 -> 64; 81 -> 34; 82 -> 150; 83 -> 102; 84 -> 85; 85 -> 141; 86 -> 206; 87 -> 220; 88 -> 46; 89 -> 176
                    90 -> 234; 91 -> 125; 92 -> 233; 93 -> 231; 94 -> 114; 95 -> 247; 96 -> 127; 97 -> 209; 98 -> 101; 99 -> 185
                    100 -> 146; 101 -> 111; 102 -> 151; 103 -> 81; 104 -> 235; 105 -> 177; 106 -> 68; 107 -> 187; 108 -> 56; 109 -> 241
                    110 -> 8; 111 -> 74; 112 -> 118; 113 -> 131; 114 -> 37; 115 -> 199; 116 -> 123; 117 -> 108; 118 -> 154; 119 -> 50
                    120 -> 24; 121 -> 58; 122 -> 12; 123 -> 219; 124 -> 55; 125 -> 208; 126 -> 43; 127 -> 147; 128 -> 239; 129 -> 171
                    130 -> 10; 131 -> 246; 132 -> 60; 133 -> 86; 134 -> 137; 135 -> 129; 136 -> 148; 137 -> 217; 138 -> 152; 139 -> 229
                    140 -> 96; 141 -> 25; 142 -> 20; 143 -> 69; 144 -> 92; 145 -> 77; 146 -> 112; 147 -> 130; 148 -> 71; 149 -> 170
                    150 -> 181; 151 -> 105; 152 -> 48; 153 -> 106; 154 -> 116; 155 -> 253; 156 -> 1; 157 -> 63; 158 -> 35; 159 -> 218
                    160 -> 236; 161 -> 194; 162 -> 251; 163 -> 143; 164 -> 26; 165 -> 124; 166 -> 144; 167 -> 225; 168 -> 95; 169 -> 53
                    170 -> 195; 171 -> 149; 172 -> 214; 173 -> 29; 174 -> 67; 175 -> 139; 176 -> 0; 177 -> 244; 178 -> 237; 179 -> 164
                    180 -> 9; 181 -> 249; 182 -> 91; 183 -> 230; 184 -> 19; 185 -> 188; 186 -> 59; 187 -> 172; 188 -> 6; 189 -> 115
                    190 -> 155; 191 -> 49; 192 -> 180; 193 -> 54; 194 -> 145; 195 -> 5; 196 -> 192; 197 -> 70; 198 -> 45; 199 -> 254
                    200 -> 38; 201 -> 42; 202 -> 107; 203 -> 228; 204 -> 62; 205 -> 215; 206 -> 223; 207 -> 169; 208 -> 245; 209 -> 226
                    210 -> 240; 211 -> 173; 212 -> 120; 213 -> 158; 214 -> 11; 215 -> 75; 216 -> 66; 217 -> 163; 218 -> 189; 219 -> 4
                    220 -> 175; 221 -> 153; 222 -> 162; 223 -> 213; 224 -> 3; 225 -> 134; 226 -> 41; 227 -> 80; 228 -> 221; 229 -> 140
                    230 -> 83; 231 -> 13; 232 -> 184; 233 -> 138; 234 -> 23; 235 -> 222; 236 -> 126; 237 -> 203; 238 -> 44; 239 -> 202
                    240 -> 174; 241 -> 248; 242 -> 243; 243 -> 238; 244 -> 168; 245 -> 22; 246 -> 2; 247 -> 133; 248 -> 7; 249 -> 82
                    250 -> 84; 251 -> 97; 252 -> 250; 253 -> 232; 254 -> 224
                    else -> 39
                }
                // The low byte of key XOR salt seeds the key for even positions, and the next byte
                // seeds the key for odd positions. Each is wrapped into 0..255 after the shift is
                // subtracted.
                val mixed = key xor salt
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Each key is rotated right by 3 within a byte and mixed with the
                        // character just decoded, so every character depends on those decoded
                        // before it at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    }
                    else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so later calls for the same slot skip the decoding and
                // return the same instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
