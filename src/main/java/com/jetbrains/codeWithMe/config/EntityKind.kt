/*
 * Names the configuration entity kinds as a serializable enum whose generated serializer is built
 * once, on first use, and handed out through serializerCache.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
enum class EntityKind {
  ConnectionConfig,
  ConnectionInfo,
  LaunchConfig,
  Unknown;

  companion object {
    /**
     * lazy is synchronized by default, so concurrent first calls still build a single serializer.
     */
    private val cache: Lazy<KSerializer<EntityKind>> = lazy { serializer() }
    fun serializerCache(): Lazy<KSerializer<EntityKind>> = cache
  }
}
