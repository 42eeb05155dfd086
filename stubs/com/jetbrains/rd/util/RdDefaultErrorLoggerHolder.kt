// Stand-in for the reactive framework's default error logger (com.jetbrains.rd.util).
package com.jetbrains.rd.util

import java.util.logging.Level

interface ILogger {
  fun log(level: Level, message: Any?, throwable: Throwable?)
}

object RdDefaultErrorLoggerHolder {
  private val logger = object : ILogger {
    private val delegate = java.util.logging.Logger.getLogger("rd.errors")
    override fun log(level: Level, message: Any?, throwable: Throwable?) = delegate.log(level, message?.toString(), throwable)
  }

  fun getDefaultErrorLogger(): ILogger = logger
}

fun ILogger.error(message: Any?, throwable: Throwable? = null) = log(Level.SEVERE, message, throwable)
