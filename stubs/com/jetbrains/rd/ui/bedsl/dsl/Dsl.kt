// Stand-in for the host's UI DSL builders (com.jetbrains.rd.ui.bedsl.dsl): they build the in-memory control
// tree of com.jetbrains.ide.model.uiautomation; layout hints are kept on the controls and not acted on.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** Rows of a grid, each holding one or more controls. */
open class SpanGridBuilder internal constructor() {
  internal val rows = mutableListOf<MutableList<BeControl>>()

  /**
   * Sizing, span and anchor arguments are dropped here; the IDE's builder lays the child out by
   * them.
   */
  @Suppress("UNUSED_PARAMETER")
  fun newRowChild(sizeX: BeSizingType, sizeY: BeSizingType, colSpan: Int, isAnchor: Boolean, child: () -> BeControl) {
    rows += mutableListOf(child())
  }

  @Suppress("UNUSED_PARAMETER")
  fun existingRowChild(sizeX: BeSizingType, colSpan: Int, isAnchor: Boolean, child: () -> BeControl) {
    (rows.lastOrNull() ?: error("no row to add to")) += child()
  }
}

class VerticalGridBuilder internal constructor() : SpanGridBuilder() {
  fun row(child: () -> BeControl) {
    rows += mutableListOf(child())
  }
}

fun verticalGrid(id: String = "", init: VerticalGridBuilder.() -> Unit): BeGrid =
  VerticalGridBuilder().apply(init).let { builder -> BeGrid(id, builder.rows.map { it.toList() }) }

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, content: () -> BeControl): BeControl =
  BeScrollablePanel(content(), scrollbarPolicy)

fun label(text: String): BeLabel = BeLabel(Property(text))

/**
 * The lifetime is ignored, so the label keeps following the property after the lifetime ends.
 */
@Suppress("UNUSED_PARAMETER")
fun label(text: IPropertyView<String>, lifetime: Lifetime): BeLabel = BeLabel(text)

@Suppress("UNUSED_PARAMETER")
fun checkbox(text: String, checked: IProperty<Boolean>, lifetime: Lifetime): BeCheckbox = BeCheckbox(text, checked)

fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text, lifetime)

@Suppress("UNUSED_PARAMETER")
fun <T> combobox(selected: IProperty<T>, lifetime: Lifetime, items: List<T>, render: (T) -> BeControl): BeComboBox<T> =
  BeComboBox(selected, items, render)

fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox =
  apply { addRule(lifetime, rule) }

fun <T : BeControl> T.withMargin(top: Int = 0, right: Int = 0, bottom: Int = 0, left: Int = 0): T =
  apply { margin = listOf(top, right, bottom, left) }

fun <T : BeControl> T.withMinSize(width: Int): T = apply { minWidth = width }

fun <T : BeControl> T.withMaxSize(width: Int): T = apply { maxWidth = width }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = apply { textStyle = style }
