// Stand-in for the JNA structure of quiche's `quiche_send_info` (com.jetbrains.quiche.stubs), which the library fills
// with the addresses and time of a datagram to send.
@file:Suppress("ClassName", "PropertyName")

package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("from", "from_len", "to", "to_len", "at")
class quiche_send_info(pointer: Pointer) : Structure(pointer) {
  @JvmField var from = sockaddr_storage()
  @JvmField var from_len = 0
  @JvmField var to = sockaddr_storage()
  @JvmField var to_len = 0
  @JvmField var at = timespec()

  /** Linux `struct sockaddr_storage`: 128 bytes, aligned as a long. */
  @Structure.FieldOrder("ss_family", "ss_padding", "ss_align")
  class sockaddr_storage : Structure() {
    @JvmField var ss_family: Short = 0
    @JvmField var ss_padding = ByteArray(118)
    @JvmField var ss_align = 0L
  }

  @Structure.FieldOrder("tv_sec", "tv_nsec")
  class timespec : Structure() {
    @JvmField var tv_sec = 0L
    @JvmField var tv_nsec = 0L
  }
}
