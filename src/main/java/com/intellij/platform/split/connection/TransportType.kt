/*
 * Transport kinds, each with the string id it goes by; TCP is the only one.
 */
package com.intellij.platform.split.connection

enum class TransportType(val stringId: String) {
  TCP("tcp"),
}
