// Stand-in for the host IDE's persistent component state (com.intellij.openapi.components.BaseState): stored
// properties that know their names and whether they still hold their defaults.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private val properties = mutableListOf<StoredProperty<*>>()

  fun __getProperties(): List<StoredProperty<*>> = properties

  /** A stored property whose value starts as, and is compared with, what [defaultValue] makes. */
  protected fun <T> property(defaultValue: () -> T): PropertyDelegateProvider<BaseState, StoredProperty<T>> =
    PropertyDelegateProvider { _, property -> StoredProperty(property.name, defaultValue).also { properties += it } }
}

class StoredProperty<T>(val name: String, private val defaultValue: () -> T) : ReadWriteProperty<BaseState, T> {
  @Volatile
  private var value: T = defaultValue()

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }

  fun isEqualToDefault(): Boolean = value == defaultValue()
}
