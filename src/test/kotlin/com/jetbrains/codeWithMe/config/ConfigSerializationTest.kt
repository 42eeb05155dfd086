/*
 * Checks that ConnectionConfig, ConnectionInfo and LaunchConfig survive an encode and decode
 * through kotlinx.serialization JSON, both with their own serializers and with
 * EntitySerializers.serializer(). It also checks that NonUnknownValues lists every EntityKind
 * except Unknown yet still decodes "Unknown", and that a malformed URI string fails to decode.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ConfigSerializationTest {
  /**
   * The reified type picks the serializer for both directions, and the check relies on equals
   * between the original and the decoded value.
   */
  private inline fun <reified T> roundTrip(value: T) =
    assertEquals(value, Json.decodeFromString<T>(Json.encodeToString(value)))

  @Test
  @Suppress("DEPRECATION_ERROR")
  fun `configs round-trip through JSON`() {
    val d = listOf(Distribution("a"), Distribution("b"), Distribution("c"))
    val config = ConnectionConfig("c", null, URI("tcp://h:1/p?q"), URI("quic://h:2"), ConnectionOptions(mapOf("k" to "v")),
      setOf(Capability("x"), Capability("y")), null, listOf(Artifact("u1"), Artifact("u2")), null, FeatureFlags(mapOf("f" to true)))
    val info = ConnectionInfo("h", "u", null, "/p", null, "l", "n", EntityKind.LaunchConfig, null, "me", d[0], d[1],
      true, d, null, LauncherOptions(listOf("-a", "-b")), setOf(Capability("x"), Capability("y")), null, "1", mapOf("a" to "b", "c" to "d"), null, false)
    val launch = LaunchConfig("p", "1", d[0], null, "cu", "old", null, null, JreBuild("17"), d, null,
      LauncherOptions(listOf("-x")), setOf(Feature("f1"), Feature("f2")), "-Xmx1g", null, d[2])
    roundTrip(config)
    roundTrip(info)
    roundTrip(launch)
    val serializer = EntitySerializers.serializer()
    listOf(config, info, launch).forEach { assertEquals(it, Json.decodeFromString(serializer, Json.encodeToString(serializer, it))) }
    // Subtracting Unknown from entries removes that one constant while keeping the others in
    // declaration order.
    assertEquals(EntityKind.entries - EntityKind.Unknown, NonUnknownValues.knownValues())
    assertEquals(EntityKind.Unknown, Json.decodeFromString(NonUnknownValues.serializer(), "\"Unknown\""))
  }

  @Test
  fun `malformed uri fails to decode`() {
    val good = Json.encodeToString(ConnectionConfig("c", uri = URI("a:b"), secondaryUri = URI("a:c"), capabilities = emptySet(), entries = emptyList()))
    // Only the first URI string is replaced, with one containing spaces, which java.net.URI
    // rejects; "a:c" stays valid, so the failure comes from the replaced field.
    assertThrows(Exception::class.java) { Json.decodeFromString<ConnectionConfig>(good.replace("\"a:b\"", "\"h ttp://bad uri\"")) }
  }
}
