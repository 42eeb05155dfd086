/*
 * Describes one connection as a kotlinx.serialization data class; both URIs go through
 * UriSerializer.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Input may omit the fields that have defaults, but must supply name, uri, secondaryUri,
 * capabilities and entries.
 */
@Serializable
data class ConnectionConfig(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class)
    val uri: URI,
    @Serializable(with = UriSerializer::class)
    val secondaryUri: URI,
    val options: ConnectionOptions? = null,
    val capabilities: Set<Capability>,
    val token: String? = null,
    val entries: List<Artifact>,
    val priority: Int? = null,
    val settings: FeatureFlags? = null
) : SerializableEntity
