// Stand-in for the ApiStatus annotations of org.jetbrains.annotations, which the stdlib's old annotations jar lacks.
package org.jetbrains.annotations

object ApiStatus {
  @Retention(AnnotationRetention.BINARY)
  annotation class Internal
}
