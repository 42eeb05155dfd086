/*
 * Declares a contract for types that expose a read-only string name.
 */
package com.intellij.platform.split.connection.retry

public interface NamedItem {
    public val name: String
}
