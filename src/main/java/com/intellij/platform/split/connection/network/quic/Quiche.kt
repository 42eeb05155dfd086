/*
 * Declares the native quiche calls this package makes and loads the library once, when Quiche is
 * first used. QuicheConfig is the visible caller: it makes a config with quiche_config_new, sets
 * the idle timeout and passes ALPN protocols. Results come back in C shapes: bytes for booleans
 * and signed sizes or ints for counts and error codes. QuicheCommon turns those shapes into Kotlin
 * values and exceptions.
 */
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

/**
 * Binding of the native quiche library (`libquiche`, found through `jna.library.path`), in the shape of its C API:
 * `bool` is a byte, `size_t`/`ssize_t` a [NativeSize], `socklen_t` an int, a `quiche_conn *` a [PointerByReference].
 */
object Quiche {
  /**
   * Passed to quiche_config_new; QuicheConfig raises an error when the library returns null for
   * it.
   */
  const val PROTOCOL_VERSION: Int = 0x00000001

  /**
   * Native.load runs on first access to Quiche, so a libquiche that cannot be found fails there,
   * with JNA's UnsatisfiedLinkError.
   */
  val library: QuicheLibrary = Native.load("quiche", QuicheLibrary::class.java)

  /**
   * The method names must stay the C symbol names, because JNA binds each method to the native
   * function of the same name.
   */
  @Suppress("FunctionName")
  interface QuicheLibrary : Library {
    fun quiche_config_new(version: Int): Pointer?
    fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long)
    // QuicheConfig widens this int to Long and hands it to assertQuicheError, so any negative
    // result becomes an IOException.
    fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protosLen: NativeSize): Int

    fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: Pointer, localLen: Int,
                       peer: Pointer, peerLen: Int, config: Pointer): PointerByReference
    // Negative results are quiche error codes, which QuicheCommon names; -1 is the "done" code
    // that isQuicheErrDone tests for.
    fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize
    fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, outInfo: quiche_send_info): NativeSize
    fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long
    fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long
    fun quiche_conn_on_timeout(conn: PointerByReference)
    // These Byte results become Boolean through QuicheCommon.toBoolean, where any nonzero byte is
    // true.
    fun quiche_conn_is_established(conn: PointerByReference): Byte
    fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte
    fun quiche_conn_is_closed(conn: PointerByReference): Byte
    // The returned iterator is walked with quiche_stream_iter_next, one stream id per call, and
    // must be released with quiche_stream_iter_free.
    fun quiche_conn_readable(conn: PointerByReference): Pointer
    fun quiche_stream_iter_next(iter: Pointer, streamId: LongByReference): Byte
    fun quiche_stream_iter_free(iter: Pointer)
    fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, bufLen: NativeSize, fin: ByteBuffer): NativeSize
    // fin is a Byte; QuicheCommon's Boolean.toByte gives 1 for true and 0 for false.
    fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize
    // reason is nullable, for a close that sends no reason text.
    fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int
    // Releases the native connection, so no other call may use conn after this one.
    fun quiche_conn_free(conn: PointerByReference)
  }
}
