package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
  val name: String,
  val host: String,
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
)
