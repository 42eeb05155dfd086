// Stand-in for the host IDE's marker of text that needs no translation (com.intellij.openapi.util.NlsSafe).
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
annotation class NlsSafe
