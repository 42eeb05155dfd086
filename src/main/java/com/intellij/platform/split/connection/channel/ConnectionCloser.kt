/*
 * Pumps frames for a FrameChannel until the coroutine scope is cancelled, the underlying channel
 * closes, or a read yields null, then tears everything down. Each frame from readFrameOf goes
 * straight to sendFrameOf, so the loop holds one frame at a time. Expected shutdown exceptions are
 * only logged, while other failures may be logged as errors and forwarded through sendErrorOf.
 * After that, cleanup closes the underlying channel, then the frame channel's sender, then the
 * error channel's sender, each close guarded separately. Log texts come from decodeString, which
 * decodes packed table entries once and caches them.
 */
package com.intellij.platform.split.connection.channel

import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException

private class ConnectionCloser(private val channel: FrameChannel) {

    /**
     * Runs in the caller's coroutine and returns only after the loop and cleanup finish;
     * exceptions thrown by the loop are caught below rather than propagated.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val stringKey = 34921155217447L
        logger.info("${channel.name}${decodeString(1223860368, -1223863705, stringKey.toInt())}")
        try {
            // Cancellation is checked once per frame, before the open check and the read.
            while (scope.isActive) {
                if (!channel.getChannel().isOpen) {
                    break
                }
                // A null frame ends the stream normally: the loop stops and control goes to
                // cleanup without reporting an error.
                val frame = channel.readFrameOf() ?: run {
                    logger.info("${channel.name}${decodeString(1223860369, 1223858657, stringKey.toInt())}")
                    break
                }

                channel.sendFrameOf(frame)
            }
        }
        catch (e: CancellationException) {
            // CancellationException is swallowed here rather than rethrown, so the cleanup below
            // still runs when the scope is cancelled.
            logger.info("${channel.name}${decodeString(1223860370, 1223852577, stringKey.toInt())}")
        }
        catch (e: ClosedByInterruptException) {
            logger.info("${channel.name}${decodeString(1223860371, 1223872644, stringKey.toInt())}")
        }
        catch (e: InterruptedException) {
            logger.info("${channel.name}${decodeString(1223860372, 1223868480, stringKey.toInt())}")
        }
        catch (e: ClosedChannelException) {
            // ClosedByInterruptException is a subclass of ClosedChannelException, so it is caught
            // by the earlier branch; this one handles the remaining closed-channel cases.
            logger.info("${channel.name}${decodeString(1223860373, -1223858350, stringKey.toInt())}")
        }
        catch (e: NeedsReadException) {
            logger.info("${channel.name}${decodeString(1223860374, -1223854126, stringKey.toInt())}")
        }
        catch (e: Throwable) {
            logger.info("${channel.name}${decodeString(1223860375, -1223873272, stringKey.toInt())}" + e.message)
            // A message containing the decoded marker text stops here after logging; a null
            // message makes the check not true, so such errors take the reporting path.
            if (e.message?.contains(decodeString(1223860376, 1223870024, stringKey.toInt())) != true) {
                // IOExceptions skip the error-level log but are still forwarded below.
                if (e !is IOException) {
                    logger.error("${channel.name}${decodeString(1223860377, 1223861095, stringKey.toInt())}" + e.message, e)
                }

                logger.info("${channel.name}${decodeString(1223860378, -1223884433, stringKey.toInt())}" + e.message)
                channel.sendErrorOf(e)
            }
        }
        // Each close has its own try, so a failure in one does not stop the later ones; errors are
        // discarded.
        try {
            logger.info("${channel.name}${decodeString(1223860379, -1223853374, stringKey.toInt())}${channel.getChannel().hashCode()}${decodeString(1223860380, 1223883256, stringKey.toInt())}${channel.getChannel().isOpen}")
            channel.getChannel().close()
        }
        catch (e: Throwable) {
            //nothing
        }
        // Any failure here, including the SendChannel cast, is ignored.
        try {
            logger.info("${channel.name}${decodeString(1223860381, 1223869279, stringKey.toInt())}")
            (channel.getFrameChannel().readFrame() as SendChannel<*>).close()
        }
        catch (e: Throwable) {
            //nothing
        }
        try {
            logger.info("${channel.name}${decodeString(1223860382, -1223867020, stringKey.toInt())}")
            (channel.getErrorChannel().readFrame() as SendChannel<*>).close()
        }
        catch (e: Throwable) {
            //nothing
        }
    }

    companion object {
        /**
         * A 256-entry lookup used by decodeString, indexed by the low byte of an entry's first
         * char, to get the shift subtracted from both starting masks.
         */
        private val BYTE_SUBSTITUTION = intArrayOf(
            165, 45, 193, 234, 6, 83, 43, 233, 77, 172, 135, 201, 18, 53, 56, 224,
            125, 169, 161, 65, 156, 31, 188, 98, 4, 208, 74, 62, 212, 110, 248, 220,
            179, 76, 89, 54, 114, 131, 29, 84, 95, 59, 66, 190, 90, 192, 195, 100,
            206, 96, 255, 19, 17, 240, 221, 167, 7, 245, 67, 50, 86, 160, 70, 119,
            103, 226, 218, 72, 238, 93, 243, 231, 249, 146, 99, 21, 242, 15, 211, 85,
            227, 197, 189, 20, 177, 235, 81, 32, 26, 139, 225, 180, 10, 40, 55, 12,
            216, 246, 203, 124, 158, 150, 187, 91, 183, 42, 251, 157, 87, 35, 57, 170,
            25, 115, 181, 47, 250, 16, 128, 28, 63, 230, 215, 137, 155, 68, 184, 52,
            71, 24, 209, 82, 3, 252, 171, 9, 130, 194, 186, 149, 41, 14, 88, 101,
            129, 48, 33, 244, 153, 166, 118, 11, 176, 75, 80, 141, 1, 117, 133, 241,
            22, 69, 222, 127, 214, 60, 134, 232, 79, 152, 204, 39, 30, 102, 247, 61,
            154, 237, 58, 199, 178, 109, 94, 229, 112, 92, 104, 219, 122, 202, 123, 205,
            175, 121, 174, 64, 111, 0, 210, 23, 120, 217, 113, 151, 136, 159, 143, 191,
            182, 147, 46, 108, 144, 126, 185, 164, 13, 228, 36, 200, 97, 148, 138, 145,
            198, 116, 253, 196, 223, 236, 132, 8, 78, 162, 2, 106, 38, 49, 207, 168,
            34, 173, 254, 51, 44, 73, 27, 239, 142, 140, 163, 37, 5, 107, 105, 213
        )

        private val stringTable: Array<String?> = decodeStringTable()
        /**
         * Holds decoded results per table index so each entry is decoded at most once; its 16
         * slots match the table.
         */
        private val stringCache = arrayOfNulls<String>(16)

        // The packed blocks hold length-prefixed chunks, each XOR-encoded with its block's key.
        private fun decodeStringTable(): Array<String?> {
            // Walks up to two packed blocks in turn; count is the next free table slot.
            val table = arrayOfNulls<String>(16)
            var count = 0
            var packed = ""
            // After each chunk, the char that follows it gives the next chunk's length.
            var chunkLength = '+'.code
            var blockKey = 86
            var lastBlock = false
            var position = -1
            while (true) {
                position++
                if (packed.isNotEmpty()) {
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    // The mask repeats every 7 chars and each char is XORed with blockKey xor that
                    // mask; for blockKey 86 and i 0 that is 86 xor 32, which is 118.
                    val mask = when (i % 7) {
                        0 -> 32
                        1 -> 58
                        2 -> 79
                        3 -> 25
                        4 -> 51
                        5 -> 120
                        else -> 60
                    }
                    chars[i] = (chars[i].code xor (blockKey xor mask)).toChar()
                    i++
                } while (i < chars.size)
                table[count++] = String(chars).intern()
                }
                position += chunkLength
                // If chars remain, the one at position is the next length prefix, so the next pass
                // starts one past it.
                if (position < packed.length) {
                    chunkLength = packed[position].code
                    continue
                }
                // After the second block the table is returned; otherwise the walk switches to the
                // second block's key and first length.
                if (lastBlock) {
                    return table
                }
                packed = ""
                chunkLength = '3'.code
                blockKey = 104
                position = -1
                lastBlock = true
            }
        }

        // Decodes a table entry on first use and caches the result.
        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits are kept, and the result must fall in 0..15 to index both
            // arrays.
            val index = (id xor key xor 0xffffe8b7.toInt()) and 0xffff
            val cached = stringCache[index]
            if (cached != null) {
                return cached
            }
            // A missing entry yields an empty string and is not cached, so it is looked up again
            // on each call.
            val chars = stringTable[index]?.toCharArray() ?: return ""
            val shift = BYTE_SUBSTITUTION[chars[0].code and 0xff]
            val mixed = seed xor key
            // Both masks start from a byte of seed xor key minus shift, wrapped into 0..255; a low
            // byte of 10 with shift 200 gives -190, then 66.
            var evenMask = (mixed and 0xff) - shift
            if (evenMask < 0) {
                evenMask += 256
            }
            var oddMask = ((mixed and 0xffff) ushr 8) - shift
            if (oddMask < 0) {
                oddMask += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenMask).toChar()
                    // The mask is rotated right by 3 within a byte and XORed with the decoded
                    // char, so each char's mask depends on the char two places before; mask 9
                    // rotates to 33.
                    evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                }
                else {
                    chars[i] = (chars[i].code xor oddMask).toChar()
                    oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interning and caching make later calls with the same id return the same instance.
            val decoded = String(chars).intern()
            stringCache[index] = decoded
            return decoded
        }
    }
}
