// Stand-in for the host IDE's shortcut to the application (com.intellij.util.application).
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()
