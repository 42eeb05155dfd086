package com.intellij.platform.split.connection.Y.Y

/**
 * Singleton implementation of [L]; there is only one instance of this object.
 */
internal object s : L {
  private val label = ""

  override fun toString(): String = label

  override fun hashCode(): Int = 1453302783

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is s) return false
    return true
  }
}
