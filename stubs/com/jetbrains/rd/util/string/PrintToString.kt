// Stand-in for the reactive framework's printing helper (com.jetbrains.rd.util.string.printToString).
package com.jetbrains.rd.util.string

/** The value as text, "null" for null. */
fun Any?.printToString(): String = toString()
