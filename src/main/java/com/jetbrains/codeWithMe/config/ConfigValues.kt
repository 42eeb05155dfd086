/*
 * Plain @Serializable value holders for configuration, each a data class over one string, list or
 * map. kotlinx.serialization generates their serializers, and equality compares contents.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionOptions(val values: Map<String, String>)

@Serializable
data class Capability(val name: String)

@Serializable
data class Artifact(val url: String)

@Serializable
data class FeatureFlags(val flags: Map<String, Boolean>)

@Serializable
data class Distribution(val url: String)

@Serializable
data class JreBuild(val version: String)

@Serializable
data class LauncherOptions(val args: List<String>)

@Serializable
data class Feature(val name: String)
