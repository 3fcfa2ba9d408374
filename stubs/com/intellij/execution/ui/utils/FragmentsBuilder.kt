// Stand-in for the IDE platform: the builder of settings editor fragments.
package com.intellij.execution.ui.utils

import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.Variant
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

class FragmentBuilder<S, C : JComponent>(id: String, component: C) : SettingsEditorFragment<S, C>(id, component) {
  var getter: (S) -> Boolean = { false }
  var setter: (S, Boolean) -> Unit = { _, _ -> }
  var children: FragmentsBuilder<S>.() -> Unit = {}
  val variants = mutableListOf<Variant<S>>()

  fun variant(id: Any, name: String, hint: String?, actionDescription: String? = null, condition: (S) -> Boolean,
              setter: ((S, Boolean) -> Unit)? = null, validation: (S) -> ValidationInfo? = { null }) {
    variants += Variant(id, name, hint, actionDescription, condition, setter, validation)
  }
}

class FragmentsBuilder<S>(val title: String, val id: String) {
  private val fragments = mutableListOf<SettingsEditorFragment<S, *>>()

  fun <C : JComponent> fragment(id: String, component: C, init: FragmentBuilder<S, C>.() -> Unit): SettingsEditorFragment<S, C> =
    FragmentBuilder<S, C>(id, component).apply(init).also { fragments += it }

  fun tag(id: String, name: String, init: FragmentBuilder<S, JCheckBox>.() -> Unit): SettingsEditorFragment<S, JCheckBox> =
    fragment(id, JCheckBox(name)) {
      this.name = name
      init()
      val getter = getter
      val setter = setter
      visible = getter
      reset = { _, c -> c.isSelected = true }
      apply = { s, c -> setter(s, c.isVisible && c.isSelected) }
    }

  fun variantableTag(id: String, name: String, init: FragmentBuilder<S, JComboBox<String>>.() -> Unit) =
    fragment(id, JComboBox<String>()) {
      this.name = name
      init()
      variants.forEach { component.addItem(it.name) }
      reset = { s, c -> c.selectedIndex = variants.indexOfFirst { it.condition(s) }.coerceAtLeast(0) }
      apply = { s, c ->
        val chosen = if (c.isVisible) c.selectedIndex else 0
        variants.forEachIndexed { index, variant -> variant.setter?.invoke(s, index == chosen) }
      }
      validation = { s, c -> variants.getOrNull(c.selectedIndex)?.validation?.invoke(s)?.forComponent(c) }
    }

  fun group(id: String, name: String, init: FragmentBuilder<S, JPanel>.() -> Unit): SettingsEditorFragment<S, JPanel> {
    val builder = FragmentBuilder<S, JPanel>(id, JPanel()).apply { this.name = name; childrenGroupName = name; init() }
    fragments += builder
    fragments += FragmentsBuilder<S>(title, id).apply(builder.children).build()
    return builder
  }

  fun build(): List<SettingsEditorFragment<S, *>> = fragments.toList()
}

fun <S> fragments(title: String, id: String, init: FragmentsBuilder<S>.() -> Unit): FragmentsBuilder<S> =
  FragmentsBuilder<S>(title, id).apply(init)
