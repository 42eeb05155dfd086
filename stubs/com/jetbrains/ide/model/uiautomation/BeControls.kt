// Stand-in for the host's UI model (com.jetbrains.ide.model.uiautomation): a plain in-memory control tree. Its
// controls show the live values of the properties they are bound to, print as text, and can be clicked and
// typed into by a caller in place of a user.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CopyOnWriteArrayList

enum class BeFontStyle { MONOSPACE }

enum class BeScrollbarPolicy { VERTICAL }

enum class BeSizingType { Fit, Fill }

enum class ValidationStates { validationPassed, validationError }

abstract class BeControl {
  val visible: IProperty<Boolean> = Property(true)
  var margin: List<Int> = listOf(0, 0, 0, 0)
  var minWidth: Int? = null
  var maxWidth: Int? = null
  var textStyle: BeFontStyle? = null

  open val children: List<BeControl> get() = emptyList()

  /** One line about this control and its live values. */
  abstract fun describe(): String

  /** The tree from this control down, one control a line; hidden ones without their children. */
  fun render(): String = buildString { renderTo(this, 0) }

  internal open fun renderTo(out: StringBuilder, indent: Int) {
    out.append("  ".repeat(indent)).append(line()).append('\n')
    if (visible.value) children.forEach { it.renderTo(out, indent + 1) }
  }

  internal fun line(): String = describe() + if (visible.value) "" else " (hidden)"
}

/** This control and all below it, in the order they are printed. */
fun BeControl.descendants(): List<BeControl> = listOf(this) + children.flatMap { it.descendants() }

inline fun <reified T : BeControl> BeControl.findAll(): List<T> = descendants().filterIsInstance<T>()

class BeLabel(val text: IPropertyView<String>) : BeControl() {
  override fun describe() = "label \"${text.value}\""
}

class BeButton(val text: String, private val lifetime: Lifetime, private val action: () -> Unit) : BeControl() {
  fun click() { if (lifetime.isAlive) action() }
  override fun describe() = "button \"$text\""
}

class BeLink(val text: String, private val lifetime: Lifetime, private val action: () -> Unit) : BeControl() {
  fun click() { if (lifetime.isAlive) action() }
  override fun describe() = "link \"$text\""
}

class BeCheckbox(val text: String, val checked: IProperty<Boolean>) : BeControl() {
  fun click() = checked.set(!checked.value)
  override fun describe() = "checkbox [${if (checked.value) "x" else " "}] \"$text\""
}

/** Shows its bound property; typed text that a validation rule refuses stays in the box and is not passed on. */
class BeTextBox(private val bound: IProperty<String>, lifetime: Lifetime) : BeControl() {
  val text: IProperty<String> = Property(bound.value)
  val validation: IProperty<ValidationCheckResult?> = Property(null)
  private val rules = CopyOnWriteArrayList<(String) -> ValidationCheckResult>()

  init {
    bound.advise(lifetime) { text.set(it); validate(it) }
  }

  fun addRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult) {
    rules.add(rule)
    lifetime.onTermination { rules.remove(rule) }
    validate(text.value)
  }

  fun type(newText: String) {
    text.set(newText)
    if (validate(newText)) bound.set(newText)
  }

  private fun validate(value: String): Boolean {
    val refused = rules.map { it(value) }.firstOrNull { it.state != ValidationStates.validationPassed }
    validation.set(refused)
    return refused == null
  }

  override fun describe() = "textBox \"${text.value}\"" + (validation.value?.let { " refused \"${it.message}\"" } ?: "")
}

class BeComboBox<T>(val selected: IProperty<T>, val items: List<T>, private val render: (T) -> BeControl) : BeControl() {
  override fun describe() = "comboBox ${selected.value}: ${render(selected.value).describe()}"
}

class BeGrid(val id: String, val rows: List<List<BeControl>>) : BeControl() {
  override val children get() = rows.flatten()

  /** A row of controls without children of their own prints on one line. */
  override fun renderTo(out: StringBuilder, indent: Int) {
    out.append("  ".repeat(indent)).append(line()).append('\n')
    if (!visible.value) return
    rows.forEach { row ->
      if (row.size > 1 && row.all { it.children.isEmpty() }) {
        out.append("  ".repeat(indent + 1)).append(row.joinToString("  |  ") { it.line() }).append('\n')
      }
      else row.forEach { it.renderTo(out, indent + 1) }
    }
  }

  override fun describe() = "grid \"$id\""
}

class BeCollapsiblePanel(val title: String, val content: BeControl, expanded: Boolean) : BeControl() {
  val isExpanded: IProperty<Boolean> = Property(expanded)
  override val children get() = if (isExpanded.value) listOf(content) else emptyList()
  override fun describe() = "panel \"$title\" [${if (isExpanded.value) "expanded" else "collapsed"}]"
}

class BeScrollablePanel(val content: BeControl, val scrollbarPolicy: BeScrollbarPolicy) : BeControl() {
  override val children get() = listOf(content)
  override fun describe() = "scrollablePanel $scrollbarPolicy"
}
