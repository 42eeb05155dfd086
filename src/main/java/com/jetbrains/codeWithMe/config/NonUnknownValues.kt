/*
 * Lists EntityKind constants other than Unknown and supplies an EntityKind serializer read from a
 * Lazy holder.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object NonUnknownValues {
  fun knownValues(): List<EntityKind> {
    // Keeps declaration order of values().
    return EntityKind.values().filter{ it != EntityKind.Unknown }
  }
  fun serializer(): KSerializer<EntityKind> = lazySerializer().value
  private fun lazySerializer(): Lazy<KSerializer<EntityKind>> = EntityKind.serializerCache()
}
