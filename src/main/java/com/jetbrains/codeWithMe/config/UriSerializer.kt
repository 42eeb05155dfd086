/*
 * Serializes java.net.URI as its string form, so a URI round-trips as a primitive string in any
 * kotlinx.serialization format.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UriSerializer : KSerializer<URI> {
  /**
   * The STRING kind makes formats such as JSON write a bare string, and the name must not clash
   * with other serializers in the same format.
   */
  override val descriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)
  /**
   * toString returns the URI's text, escapes included, which URI(String) parses back into an equal
   * URI.
   */
  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
  // URI(String) throws URISyntaxException on a malformed URI.
  override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
