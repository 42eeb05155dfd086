// Stand-in for the host IDE's service lookup (com.intellij.openapi.components.service).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java) ?: error("no service ${T::class.java.name}")
