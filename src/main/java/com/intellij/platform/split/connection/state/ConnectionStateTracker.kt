/*
 * Tracks a connection's lifecycle as a stream of ConnectionStateKind values and accepts a
 * requested state only if a transition table allows it. Callers pass requests to publishState,
 * which puts them on an internal event flow. One coroutine in scope reads those requests in order,
 * checks each against the current state and emits the accepted ones to the state flow. A second
 * coroutine forwards every state from that flow to onStateChanged. The state flow replays one
 * value, so awaitCurrentState and new collectors of getStateFlow see the latest accepted state,
 * starting from NotConnected. Log and exception texts come from a companion table through
 * decodeString.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Both collectors started in init run in scope until it is cancelled, because collecting a shared
 * flow never completes on its own.
 */
abstract class ConnectionStateTracker(protected val scope: CoroutineScope) {
    abstract val logTag: String
    abstract suspend fun disconnect(exitCode: Int, message: String?)
    /**
     * Called once per accepted state, in emission order, from a single coroutine, and this
     * includes the initial NotConnected.
     */
    abstract suspend fun onStateChanged(state: ConnectionStateKind)

    /**
     * Replay of one keeps the latest accepted state readable; bufferCapacity extra slots let emit
     * run ahead of a slow onStateChanged until the buffer fills, after which emit suspends.
     */
    protected val mutableStateFlow: MutableSharedFlow<ConnectionStateKind> = MutableSharedFlow<ConnectionStateKind>(replay, bufferCapacity)

    /**
     * Requests go here rather than straight to mutableStateFlow so that each check and its emit
     * happen one at a time in a single collector; before that collector subscribes, only the
     * latest request is held in replay.
     */
    private val eventFlow: MutableSharedFlow<ConnectionStateKind> = MutableSharedFlow<ConnectionStateKind>(replay, bufferCapacity)


    init {
        // With no subscribers, a flow with replay stores the value in its replay cache, so this
        // cannot fail, and the first awaitCurrentState returns NotConnected.
        mutableStateFlow.tryEmit(initialState)
        this.scope.launch {
            // The current state is read in the same coroutine that emits, so requests are checked
            // in order, each against the state left by the one before: NotConnected, then
            // Connecting, then Connected are both accepted because Connected is checked against
            // Connecting.
            eventFlow.collect { newState ->
                if (isValidTransition(awaitCurrentState(), newState)) {
                    mutableStateFlow.emit(newState)
                }
            }
        }
        this.scope.launch {
            // A slow handler delays later notifications but not the checks, until the buffer is
            // full and the emit in the other collector has to wait.
            mutableStateFlow.collect { state -> onStateChanged(state) }
        }
    }

    /**
     * Read-only view; a new collector first receives the replayed current state.
     */
    fun getStateFlow(): SharedFlow<ConnectionStateKind> {
        return mutableStateFlow.asSharedFlow()
    }


    /**
     * Only enqueues the request and returns before it is checked, so the caller does not learn
     * whether it was accepted; an exception from the check is raised in the collector coroutine,
     * not here.
     */
    suspend fun publishState(state: ConnectionStateKind) {
        if (logger.isDebugEnabled) {
            logger.debug(logTag + decodeString(-1609801740 + -(-26239).toChar().code, 1609801740 + (-14017).toChar().code, 119414585563943L.toInt()) + state, null)
        }
        eventFlow.emit(state)
    }

    suspend fun awaitCurrentState(): ConnectionStateKind {
        // On a replaying flow, first returns the cached latest value without waiting for a new
        // emission.
        return mutableStateFlow.first()
    }

    // Decides whether a requested state change is applied; impossible changes throw, unexpected ones are logged.
    private fun isValidTransition(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
        if (logger.isDebugEnabled) {
            logger.debug(
                logTag + decodeString(253096170 + 29852, 253096170 + 9393, 46273724528849L.toInt()) +
                        currentValue + decodeString(253096170 + 29853, 253096170 + 31185, 46273724528849L.toInt()) + newValue + "",
                null
            )
        }
        // true emits the new state, false drops it silently, logInvalidTransition logs an error
        // but still returns true so the state is applied, and the throw helpers raise
        // IllegalStateException; any move to NotConnected throws, and repeating the current state
        // is dropped except for NotConnected.
        return when (currentValue) {
            is ConnectionStateKind.NotConnected -> {
                // From NotConnected only Connecting is expected; every other target is logged and
                // then applied.
                when (newValue) {
                    is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
                    is ConnectionStateKind.Connecting -> true
                    is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Terminated -> logInvalidTransition(currentValue, newValue)
                }
            }

            is ConnectionStateKind.Connecting -> {
                // While Connecting, every outcome state is accepted.
                when (newValue) {
                    is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
                    is ConnectionStateKind.Connecting -> false
                    is ConnectionStateKind.Connected -> true
                    is ConnectionStateKind.Faulted -> true
                    is ConnectionStateKind.Closed -> true
                    is ConnectionStateKind.Declined -> true
                    is ConnectionStateKind.Terminated -> true
                }
            }

            is ConnectionStateKind.Connected -> {
                // Falling back from Connected to Connecting is logged and still applied.
                when (newValue) {
                    is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
                    is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Connected -> false
                    is ConnectionStateKind.Faulted -> true
                    is ConnectionStateKind.Closed -> true
                    is ConnectionStateKind.Declined -> true
                    is ConnectionStateKind.Terminated -> true
                }
            }

            is ConnectionStateKind.Faulted -> {
                // Faulted, Closed and Declined behave alike: a retry through Connecting or a move
                // to Terminated is accepted, and other targets are logged and applied.
                when (newValue) {
                    is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
                    is ConnectionStateKind.Connecting -> true
                    is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Faulted -> false
                    is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Terminated -> true
                }
            }

            is ConnectionStateKind.Closed -> {
                when (newValue) {
                    is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
                    is ConnectionStateKind.Connecting -> true
                    is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Closed -> false
                    is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Terminated -> true
                }
            }

            is ConnectionStateKind.Declined -> {
                when (newValue) {
                    is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
                    is ConnectionStateKind.Connecting -> true
                    is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
                    is ConnectionStateKind.Declined -> false
                    is ConnectionStateKind.Terminated -> true
                }
            }

            is ConnectionStateKind.Terminated -> {
                // Terminated is final: any other target throws, and a repeated Terminated is
                // dropped.
                when (newValue) {
                    is ConnectionStateKind.Terminated -> false
                    else -> throwTerminatedTransition(currentValue, newValue)
                }
            }
        }
    }

    /**
     * Return type Nothing lets the call stand as a Boolean branch inside the when expressions.
     */
    private fun throwNotConnectedTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
        throw IllegalStateException(
            decodeString(-1517790600 + -(-5251).toChar().code, 1517921670 - (-4240).toChar().code, 78663843885994L.toInt()) +
                    currentState + decodeString(-1517790600 + -(-5250).toChar().code, -1517921670 - -(-7622).toChar().code, 78663843885994L.toInt()) + newState + ""
        )
    }

    /**
     * Returning true makes the unexpected transition go through after logging it.
     */
    private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
        logger.error(
            decodeString(-1121041710 - -(-18479).toChar().code, 1121041710 - 16705, 102045248989168L.toInt()) + currentState +
                    decodeString(-1121041710 - -(-18482).toChar().code, -1121041710 - -26140, 102045248989168L.toInt()) + newState + ""
        )
        return true
    }

    /**
     * currentState is typed as Terminated because only the Terminated branch calls this.
     */
    private fun throwTerminatedTransition(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
        throw IllegalStateException(
            decodeString(190706850 - 23474, -190706850 - -16828, 67211752523170L.toInt()) + currentState +
                    decodeString(190706850 - 23472, 190706850 - 10726, 67211752523170L.toInt()) + newState + ""
        )
    }


    companion object {
        private val encodedStrings: Array<String?>
        private val decodedCache: Array<String?>

        // Unpacks the packed string table: chunks are length-prefixed and xor-masked per position.
        init {
            // Nine slots, the same size as decodedCache.
            val encoded = arrayOfNulls<String>(9)
            // The mask is chosen by i % 7 and combined with the current salt.
            val positionMask = intArrayOf(20, 64, 50, 37, 84, 48, 108)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkSize = 14
            var offset = -1
            var salt = 79
            var lastBlob = false
            while (true) {
                // On the first pass this moves offset from -1 to 0; later passes step past the
                // length character read below.
                offset++
                if (blob.isNotEmpty()) {
                val rawChars = blob.substring(offset, offset + chunkSize).toCharArray()
                var i = 0
                do {
                    // For example, with salt 79 at index 8 the mask is 64 (8 % 7 = 1), so the char
                    // is xored with 79 xor 64 = 15.
                    rawChars[i] = (rawChars[i].code xor (salt xor positionMask[i % 7])).toChar()
                    i++
                } while (i < rawChars.size)
                // count carries on across both blobs, so entries from the second blob follow those
                // from the first.
                encoded[count++] = String(rawChars).intern()
                }
                offset += chunkSize
                if (offset < length) {
                    // The char code at offset gives the length of the next chunk.
                    chunkSize = blob[offset].code
                    continue
                }
                // After the first blob, the loop restarts on a second blob with its own chunk size
                // and salt, and lastBlob ends the loop after that one.
                if (lastBlob) break
                blob = ""
                length = blob.length
                chunkSize = 34
                offset = -1
                salt = 26
                lastBlob = true
            }
            encodedStrings = encoded
            decodedCache = arrayOfNulls(9)
        }

        // Substitution table selecting the starting key from the first character of an entry.
        private val keyTable = intArrayOf(
            244, 42, 236, 102, 104, 142, 221, 115, 126, 97, 35, 22, 217, 129, 171, 251,
            96, 180, 168, 136, 151, 215, 155, 222, 162, 231, 125, 5, 253, 62, 6, 51,
            161, 122, 228, 40, 70, 116, 92, 15, 31, 72, 218, 28, 164, 58, 176, 48,
            220, 65, 190, 60, 3, 208, 205, 213, 242, 240, 137, 230, 179, 56, 241, 212,
            185, 114, 54, 83, 117, 9, 71, 119, 98, 157, 69, 219, 156, 229, 85, 204,
            7, 209, 193, 177, 41, 55, 50, 94, 103, 127, 184, 210, 252, 110, 80, 33,
            131, 43, 87, 29, 16, 174, 25, 34, 113, 90, 13, 175, 0, 189, 27, 178,
            233, 109, 182, 239, 38, 61, 59, 243, 159, 11, 248, 225, 196, 95, 49, 84,
            66, 216, 206, 100, 128, 160, 154, 32, 195, 237, 250, 166, 188, 138, 172, 148,
            68, 18, 67, 37, 8, 192, 76, 107, 123, 227, 238, 181, 169, 167, 30, 152,
            139, 198, 187, 153, 108, 141, 134, 140, 247, 226, 143, 47, 52, 78, 91, 121,
            101, 234, 150, 199, 74, 120, 63, 246, 112, 183, 144, 4, 211, 130, 232, 89,
            82, 158, 245, 36, 173, 44, 86, 146, 163, 132, 12, 149, 57, 88, 145, 186,
            45, 79, 105, 202, 207, 133, 39, 46, 64, 194, 165, 191, 124, 147, 235, 26,
            201, 23, 214, 17, 21, 255, 249, 197, 19, 106, 99, 53, 254, 118, 2, 200,
            111, 1, 93, 203, 75, 223, 81, 135, 14, 24, 73, 10, 170, 77, 20, 224
        )

        /**
         * One logger is shared by all trackers; messages are told apart by the logTag prefix.
         */
        val logger: Logger = Logger.getInstance(Companion::class.java)

        private const val replay = 1

        private const val bufferCapacity = 10

        private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

        private fun decodeString(index: Int, token: Int, seed: Int): String {
            // The low 16 bits of index xor seed xor a fixed mask select the slot in both arrays.
            val cacheIndex = (index xor seed xor 0xFFFF_DD55.toInt()) and 0xFFFF
            if (decodedCache[cacheIndex] == null) {
                // A null entry yields "" and is not cached, so later calls repeat the lookup.
                val result = encodedStrings[cacheIndex]?.toCharArray() ?: return ""
                // The low byte of the first char indexes the 256-entry keyTable.
                val key = keyTable[result[0].code and 0xFF]
                val combined = token xor seed
                // The subtraction wraps into 0..255: a low byte of 5 with key 16 gives -11, then
                // 245.
                var keyLo = (combined and 0xFF) - key
                if (keyLo < 0) keyLo += 0x100
                // keyHi uses bits 8 to 15 of combined.
                var keyHi = ((combined and 0xFFFF) ushr 8) - key
                if (keyHi < 0) keyHi += 0x100
                for (i in result.indices) {
                    // Even indices use keyLo and odd ones keyHi; after each char its key rotates
                    // right by 3 within a byte and is xored with the decoded char, so 0x11 rotates
                    // to 0x22 before the xor.
                    if (i % 2 == 0) {
                        result[i] = (result[i].code xor keyLo).toChar()
                        keyLo = (((keyLo ushr 3) or (keyLo shl 5)) xor result[i].code) and 0xFF
                    } else {
                        result[i] = (result[i].code xor keyHi).toChar()
                        keyHi = (((keyHi ushr 3) or (keyHi shl 5)) xor result[i].code) and 0xFF
                    }
                }
                // Once cached, later calls skip the loop.
                decodedCache[cacheIndex] = String(result).intern()
            }
            return decodedCache[cacheIndex]!!
        }
    }
}
