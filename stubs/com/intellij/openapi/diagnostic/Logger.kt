// Stand-in for the host IDE's logger (com.intellij.openapi.diagnostic), written over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

  fun trace(message: String?) = delegate.log(Level.FINER, message)
  fun trace(t: Throwable?) = delegate.log(Level.FINER, t?.message, t)
  fun debug(message: String?) = delegate.log(Level.FINE, message)
  fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
  fun info(message: String?) = delegate.log(Level.INFO, message)
  fun info(message: String?, t: Throwable?) = delegate.log(Level.INFO, message, t)
  fun warn(message: String?) = delegate.log(Level.WARNING, message)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun error(message: String?) = delegate.log(Level.SEVERE, message)
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(name: String): Logger = Logger(java.util.logging.Logger.getLogger(name))

    @JvmStatic
    fun getInstance(type: Class<*>): Logger = getInstance(type.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

/**
 * This stub logs every failure as an error, cancellation included; the IntelliJ Platform's version
 * rethrows cancellation exceptions instead of logging them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
