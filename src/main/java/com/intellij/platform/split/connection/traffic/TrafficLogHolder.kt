/*
 * Provides the file-level logger, named after TrafficCounter, that the counter uses for trace
 * output.
 */
package com.intellij.platform.split.connection.traffic

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(TrafficCounter::class.java)
