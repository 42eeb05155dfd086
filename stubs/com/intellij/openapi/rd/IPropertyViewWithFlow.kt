// Stand-in for the host's bridge between reactive properties and coroutine flows (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import com.jetbrains.rd.util.reactive.IPropertyView
import kotlinx.coroutines.flow.Flow

interface IPropertyViewWithFlow<T> : IPropertyView<T> {
  fun asFlow(): Flow<T>
}
