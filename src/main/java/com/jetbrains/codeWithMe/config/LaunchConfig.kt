/*
 * Holds the settings needed to launch a client build, and is encoded and decoded as one unit with
 * kotlinx.serialization; callers read its properties after decoding.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets properties with default values be absent from input, while
 * properties without a default must be present.
 */
@Serializable
data class LaunchConfig(
  val productName: String,
  val productVersion: String,
  val clientDistribution: Distribution? = null,
  val jreDistribution: Distribution? = null,
  val compatibleClientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val compatibleJreUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val clientVersion: String?,
  val jreBuild: JreBuild? = null,
  val extraDistributions: List<Distribution>,
  val clientAddon: Distribution? = null,
  val launcherOptions: LauncherOptions? = null,
  val features: Set<Feature>,
  val vmOptions: String? = null,
  val workDirectory: String? = null,
  val extraDistribution: Distribution? = null,
) : SerializableEntity {
  /**
   * An empty companion gives companion extension functions a receiver.
   */
  companion object
}
