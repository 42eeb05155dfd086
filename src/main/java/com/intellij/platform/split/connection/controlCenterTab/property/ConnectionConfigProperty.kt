package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A value the tab edits as text; handlers of its changes get a [T] made from its current state. */
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultValue: String) {
  /**
   * The text is kept as typed and parsed only when a handler runs, so invalid text can sit here.
   */
  val value: IProperty<String> = Property(defaultValue)

  /**
   * Compares text, so "05" against a default of "5" counts as changed.
   */
  open val isDefault: Boolean get() = value.value == defaultValue

  open fun reset() = value.set(defaultValue)

  protected abstract fun current(): T

  /**
   * Fires on later changes only, not for the current value, and hands over the whole current state
   * rather than the changed part.
   */
  open fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit) = value.change.advise(lifetime) { handler(current()) }
}

/** A number of [unit]s. */
class ConnectionConfigDurationProperty(name: String, defaultValue: String, private val defaultUnit: DurationUnit)
  : ConnectionConfigProperty<ConnectionConfigDurationProperty.Entry>(name, defaultValue) {
  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  override val isDefault: Boolean get() = super.isDefault && unit.value == defaultUnit

  override fun reset() {
    // The text is reset before the unit, so a subscriber can see a call with the new text and the
    // old unit first.
    super.reset()
    unit.set(defaultUnit)
  }

  override fun current() = Entry(value.value, unit.value)

  override fun subscribeOnChange(lifetime: Lifetime, handler: (Entry) -> Unit) {
    super.subscribeOnChange(lifetime, handler)
    unit.change.advise(lifetime) { handler(current()) }
  }

  data class Entry(val value: String, val unit: DurationUnit) {
    /** The duration the text gives in [unit]; null when it is no number or negative. */
    fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.takeIf { it >= 0 }?.toDuration(unit)
  }
}

/** A whole number shown with a fixed [suffix]. */
class ConnectionConfigIntProperty(name: String, defaultValue: Int, val suffix: String)
  : ConnectionConfigProperty<Int?>(name, defaultValue.toString()) {
  /**
   * Null when the text is not a whole number within the Int range.
   */
  override fun current() = value.value.toIntOrNull()
}

object ConnectionPropertyFactory {
  val DEFAULT_UNIT: DurationUnit = DurationUnit.SECONDS

  // The settings as they are before the tab changes any of them.
  private val settingDefaults: Map<String, Duration> = with(ConnectionSettings) {
    mapOf(idleTimeoutKey to idleTimeout.value,
          pingsIntervalKey to pingsInterval.value,
          transportLifetimeTerminationDelayKey to transportLifetimeTerminationDelay.value)
  }

  /** The default of a property named after a settings key is that setting's default, else zero. */
  fun defaultValue(name: String, unit: DurationUnit): Long = settingDefaults[name]?.toLong(unit) ?: 0

  /** A duration property whose every change, from now on, goes to [onChange]. */
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String,
    unit: DurationUnit = DEFAULT_UNIT,
    onChange: (ConnectionConfigDurationProperty.Entry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, defaultValue(name, unit).toString(), unit).apply { subscribeOnChange(lifetime, onChange) }
}
