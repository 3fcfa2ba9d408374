// Stand-in for the IDE platform: settings editors made of fragments; plain Swing.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ValidationInfo
import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

class Variant<S>(
  val id: Any, val name: String, val hint: String?, val actionDescription: String?,
  val condition: (S) -> Boolean, val setter: ((S, Boolean) -> Unit)?, val validation: (S) -> ValidationInfo?,
)

open class SettingsEditorFragment<S, C : JComponent>(val id: String, val component: C) {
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
  val isGroup: Boolean get() = childrenGroupName != null
}

abstract class SettingsEditor<S> : Disposable {
  val component: JComponent by lazy { createEditor() }
  protected abstract fun createEditor(): JComponent
  protected abstract fun resetEditorFrom(s: S)
  protected abstract fun applyEditorTo(s: S)
  fun resetFrom(s: S) = resetEditorFrom(s)
  fun applyTo(s: S) = applyEditorTo(s)
  override fun dispose() {}
}

abstract class FragmentedSettingsEditor<S>(settings: S?) : SettingsEditor<S>() {
  val fragments: List<SettingsEditorFragment<S, *>> by lazy { createFragments().toList() }

  protected abstract fun createFragments(): Collection<SettingsEditorFragment<S, *>>

  override fun createEditor(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    val menu = JPopupMenu()
    add(JButton("Modify options").apply { addActionListener { menu.show(this, 0, height) } })
    for (fragment in fragments) {
      if (fragment.isGroup) { menu.addSeparator(); menu.add(fragment.childrenGroupName); continue }
      add(fragment.component.apply { alignmentX = Component.LEFT_ALIGNMENT })
      if (fragment.removable && fragment.name != null) {
        menu.add(JCheckBoxMenuItem(fragment.name).apply {
          toolTipText = fragment.actionHint
          fragment.component.addHierarchyListener { isSelected = fragment.component.isVisible }
          addActionListener { setFragmentVisible(fragment, isSelected) }
        })
      }
    }
  }

  fun setFragmentVisible(fragment: SettingsEditorFragment<S, *>, visible: Boolean) {
    fragment.component.isVisible = visible
    SwingUtilities.getWindowAncestor(component)?.pack()
  }

  private fun <C : JComponent, R> SettingsEditorFragment<S, C>.each(action: SettingsEditorFragment<S, C>.() -> R): R = action()

  override fun resetEditorFrom(s: S) {
    component
    for (fragment in fragments) fragment.each {
      reset(s, component)
      component.isVisible = !isGroup && (!removable || visible(s))
    }
  }

  override fun applyEditorTo(s: S) {
    for (fragment in fragments) fragment.each { apply(s, component) }
  }

  fun validate(s: S): List<ValidationInfo> = fragments.mapNotNull { fragment ->
    fragment.each {
      val target = editorGetter?.invoke(component) ?: component
      val info = if (component.isVisible) validation(s, component) else null
      target.toolTipText = info?.message
      val valid = target.getClientProperty("validBorder") as Border? ?: (target.border ?: EmptyBorder(0, 0, 0, 0)).also { target.putClientProperty("validBorder", it) }
      target.border = if (info != null) BorderFactory.createLineBorder(Color.RED) else valid
      info?.also { if (it.component == null) it.component = target }
    }
  }
}
