/*
 * Holds the settings for one connection as an immutable, serializable value. It requires a host,
 * name, kind and two Distribution addresses, and every other field defaults to null or false.
 * toString joins six of the fields with label text that the companion object produces at run time.
 * The companion's init block fills a table of entries once per class load. decode then turns one
 * entry into a string on first use and returns the cached result after that.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
  val host: String,
  val user: String? = null,
  val token: String? = null,
  val path: String? = null,
  val region: String? = null,
  val label: String? = null,
  val name: String,
  val kind: EntityKind,
  val projectName: String? = null,
  val userName: String? = null,
  val primaryAddress: Distribution,
  val secondaryAddress: Distribution,
  val isSecure: Boolean = false,
  val addresses: List<Distribution>? = null,
  val fallbackAddress: Distribution? = null,
  val proxy: LauncherOptions? = null,
  val tokens: Set<Capability>? = null,
  val flagEnabled: Boolean? = null,
  val version: String? = null,
  val options: Map<String, String>? = null,
  val handshake: String? = null,
  val timeout: Boolean? = null
) : SerializableEntity {
  override fun toString(): String {
    // The seed is narrowed to Int and passed to every decode call, which XORs it into both the
    // index and key arguments, so the numbers in each call only work together with this seed.
    val seed = 57307219694080L.toInt()
    // Only host, user, token, path, region and label appear, and a null field prints as the text
    // null through the string template.
    return "${decode(-528928138, 528920981, seed)}$host${decode(-528928137, 528934883, seed)}$user${decode(-528928144, 528921403, seed)}$token${decode(-528928143, -528937834, seed)}$path${decode(-528928142, 528925845, seed)}$region${decode(-528928141, 528927775, seed)}$label"
  }

  companion object {
    /**
     * Holds one still-encoded entry per index in eleven slots; for a null slot, decode returns an
     * empty string without caching anything.
     */
    private val encoded: Array<String?>

    // Unpacks the string table from two packed blocks; every entry after the first of a block is prefixed by its length.
    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var packed = ""
      var length = packed.length
      // The first block's state: chunkLength is the first entry's size and key is the block key.
      // pos starts one early because the loop increments it before reading.
      var chunkLength = 9
      var key = 106
      var pos = -1
      var secondBlock = false
      while (length > 0) {
        pos++
        val chars = packed.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask cycles with period seven over char positions and is XORed with the block key,
          // so the same char decodes differently at different positions.
          val mask = when (j % 7) {
            0 -> 121
            1 -> 112
            2 -> 87
            3 -> 15
            4 -> 19
            5 -> 1
            else -> 61
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        // pos now points at a length char whose code gives the next entry's size; the loop's pos++
        // then steps past it.
        pos += chunkLength
        if (pos < length) {
          chunkLength = packed[pos].code
        } else if (!secondBlock) {
          packed = ""
          length = packed.length
          chunkLength = 6
          pos = -1
          key = 64
          secondBlock = true
        } else {
          break
        }
      }
      encoded = strings
    }

    private val cache: Array<String?> = arrayOfNulls(11)
    
    /**
     * Maps the low byte of an entry's first char to an offset subtracted from both keys; a byte of
     * 255 uses 145 instead.
     */
    private val table = intArrayOf(133, 76, 8, 68, 163, 161, 92, 227, 27, 108, 196, 67, 233, 213, 115, 55, 175, 15, 114, 52, 188, 164, 197, 23, 231, 148, 62, 239, 218, 236, 39, 128, 4, 206, 118, 71, 210, 124, 166, 214, 64, 87, 58, 18, 42, 98, 224, 72, 12, 29, 10, 129, 13, 152, 237, 109, 130, 93, 195, 203, 171, 134, 43, 17, 83, 46, 113, 19, 47, 242, 9, 143, 249, 3, 110, 65, 219, 251, 217, 201, 63, 241, 182, 36, 80, 177, 150, 84, 79, 16, 216, 88, 230, 5, 104, 172, 24, 38, 35, 243, 248, 95, 215, 252, 160, 122, 202, 123, 254, 176, 75, 235, 57, 178, 139, 21, 33, 159, 73, 186, 157, 127, 81, 137, 183, 107, 221, 37, 6, 187, 140, 120, 82, 74, 1, 89, 51, 246, 174, 60, 158, 154, 223, 121, 185, 153, 212, 22, 167, 126, 170, 193, 228, 7, 226, 116, 190, 91, 66, 198, 147, 48, 97, 165, 184, 40, 191, 225, 112, 56, 240, 168, 11, 26, 100, 106, 245, 220, 41, 44, 247, 135, 232, 156, 209, 78, 34, 181, 49, 253, 255, 132, 244, 25, 169, 102, 77, 250, 138, 86, 142, 117, 189, 14, 70, 50, 45, 222, 32, 2, 61, 146, 31, 105, 94, 199, 207, 162, 111, 90, 200, 30, 238, 53, 28, 234, 141, 99, 59, 136, 208, 155, 149, 179, 54, 69, 96, 205, 180, 131, 144, 0, 211, 173, 20, 151, 204, 229, 103, 192, 85, 194, 119, 101, 125)
    
    // Decodes one entry of the string table and caches the result.
    private fun decode(indexBits: Int, keyBits: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must be below 11 or the array access throws.
      val index = ((indexBits xor seed xor 0x2074) and 65535)
      if (cache[index] == null) {
        val charArray = encoded[index]?.toCharArray() ?: return ""
        val first = charArray[0].code and 255
        val offset = if (first < 255) table[first] else 145
        val mixed = keyBits xor seed
        // Each key is one byte of keyBits xor seed minus the offset, wrapped into 0..255. For
        // example, a byte of 10 with offset 27 gives 10 - 27 + 256 = 239.
        var evenKey = (mixed and 255) - offset
        if (evenKey < 0) { evenKey += 256 }
        var oddKey = (mixed and 65535).ushr(8) - offset
        if (oddKey < 0) { oddKey += 256 }
        for (pos in charArray.indices) {
          val c = charArray[pos]
          if (pos % 2 == 0) {
            charArray[pos] = (c.code xor evenKey).toChar()
            // The key is rotated right three bits within a byte, then XORed with the decoded char.
            // For example, 239 rotates to 253. So each char depends on the earlier chars of the
            // same parity.
            evenKey = ((evenKey.ushr(3) or (evenKey shl 5)) xor charArray[pos].code) and 255
          } else {
            charArray[pos] = (c.code xor oddKey).toChar()
            oddKey = ((oddKey.ushr(3) or (oddKey shl 5)) xor charArray[pos].code) and 255
          }
        }
        cache[index] = String(charArray).intern()
      }
      // The slot is non-null here because the branch above either filled it or returned early.
      return cache[index]!!
    }
  }
}
