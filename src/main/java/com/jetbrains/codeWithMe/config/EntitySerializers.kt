/*
 * Hands out the SerializableEntity serializer by returning GeneratedSerializers.serializer
 * unchanged.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object EntitySerializers {
  fun serializer(): KSerializer<SerializableEntity> = GeneratedSerializers.serializer
}
