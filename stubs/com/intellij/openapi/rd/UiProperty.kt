// Stand-in for the host's mapping of a reactive property into one that changes on the UI thread
// (com.intellij.openapi.rd.mapIntoUiProperty).
package com.intellij.openapi.rd

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A property holding [map] of this one's value; it follows each change on the UI thread while [lifetime] lives. */
fun <T, R> IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, map: (T) -> R): IPropertyView<R> {
  val result = Property(map(value))
  change.advise(lifetime) { value -> lifetime.coroutineScope.launch(Dispatchers.EDT) { result.set(map(value)) } }
  return result
}
