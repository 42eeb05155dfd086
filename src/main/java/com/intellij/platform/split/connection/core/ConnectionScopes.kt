package com.intellij.platform.split.connection.core

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where connection attempts run: they outlive the caller that started them. */
object ConnectionScopes {
  /**
   * Lifetime.Eternal never terminates, so the end of a caller cannot cancel an attempt.
   */
  val scope: Lifetime = Lifetime.Eternal
  val dispatcher: CoroutineDispatcher = Dispatchers.IO
}
