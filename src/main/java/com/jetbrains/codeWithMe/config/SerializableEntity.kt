package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

// The package's entities: ConnectionConfig, ConnectionInfo and LaunchConfig.
@Serializable
sealed interface SerializableEntity

object GeneratedSerializers {
  /**
   * Built once, when GeneratedSerializers is first used.
   */
  val serializer: KSerializer<SerializableEntity> = SerializableEntity.serializer()
}
