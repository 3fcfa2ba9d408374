// Stand-in for the IDE platform: the builder of settings editor fragments.
package com.intellij.execution.ui.utils

import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.Variant
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

class FragmentBuilder<S, C : JComponent>(val id: String, val component: C) {
  var name: String? = null
  var group: String? = null
  var childrenGroupName: String? = null
  var removable = true
  var actionHint: String? = null
  var actionDescription: String? = null
  var reset: (S, C) -> Unit = { _, _ -> }
  var apply: (S, C) -> Unit = { _, _ -> }
  var visible: (S) -> Boolean = { true }
  var validation: (S, C) -> ValidationInfo? = { _, _ -> null }
  var editorGetter: ((C) -> JComponent)? = null
  var getter: (S) -> Boolean = { false }
  var setter: (S, Boolean) -> Unit = { _, _ -> }
  var children: FragmentsBuilder<S>.() -> Unit = {}
  val variants = mutableListOf<Variant<S>>()

  fun variant(id: Any, name: String, hint: String?, actionDescription: String? = null, condition: (S) -> Boolean,
              setter: ((S, Boolean) -> Unit)? = null, validation: (S) -> ValidationInfo? = { null }) {
    variants += Variant(id, name, hint, actionDescription, condition, setter, validation)
  }

  fun build(): SettingsEditorFragment<S, C> = SettingsEditorFragment<S, C>(id, component).also {
    it.name = name; it.group = group; it.childrenGroupName = childrenGroupName; it.removable = removable
    it.actionHint = actionHint; it.actionDescription = actionDescription; it.reset = reset; it.apply = apply
    it.visible = visible; it.validation = validation; it.editorGetter = editorGetter
  }
}

class FragmentsBuilder<S>(val title: String, val id: String) {
  private val fragments = mutableListOf<SettingsEditorFragment<S, *>>()

  fun <C : JComponent> fragment(id: String, component: C, init: FragmentBuilder<S, C>.() -> Unit): SettingsEditorFragment<S, C> =
    FragmentBuilder<S, C>(id, component).apply(init).build().also { fragments += it }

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
    val group = builder.build().also { fragments += it }
    fragments += FragmentsBuilder<S>(title, id).apply(builder.children).build()
    return group
  }

  fun build(): List<SettingsEditorFragment<S, *>> = fragments.toList()
}

fun <S> fragments(title: String, id: String, init: FragmentsBuilder<S>.() -> Unit): FragmentsBuilder<S> =
  FragmentsBuilder<S>(title, id).apply(init)
