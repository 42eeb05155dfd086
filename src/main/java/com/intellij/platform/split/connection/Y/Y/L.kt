package com.intellij.platform.split.connection.Y.Y

/** The type [s] implements. */
internal interface L
