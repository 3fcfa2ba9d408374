/*
 * Builds a dialog out of labeled auto-completing combo boxes. Each fragment carries an applier
 * that writes its value into a shared Ref and a validator that checks it. apply syncs each combo's
 * selection to its typed text, then runs the appliers in list order. validate runs apply and
 * reports the first failing fragment, attached to its component. The Commandline variant registers
 * fragments through a builder at construction and shows a command preview that is recomputed after
 * each edit. showAndGet returns the Ref only when OK is pressed.
 */
package com.intellij.docker.ui.fragmentedDialog

import com.intellij.docker.ui.components.ComboBoxWithAutoCompletion
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Ref
import java.awt.BorderLayout
import java.awt.Font
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class FragmentedDialog<T>(project: Project, private val title: String, private val value: Ref<T>, private val okText: String) {
  class Fragment<T>(val component: ComboBoxWithAutoCompletion<*>, val label: String) {
    /**
     * The defaults do nothing and accept any value, so a fragment without setApply or
     * setValidation is inert.
     */
    internal var applier: (Fragment<T>, Ref<T>) -> Unit = { _, _ -> }
    internal var validator: (Fragment<T>, Ref<T>) -> ValidationInfo? = { _, _ -> null }

    fun setApply(apply: (Fragment<T>, Ref<T>) -> Unit) { applier = apply }
    fun setValidation(validation: (Fragment<T>, Ref<T>) -> ValidationInfo?) { validator = validation }
  }

  inner class Builder {
    fun staticComboBoxWithLabel(component: ComboBoxWithAutoCompletion<*>, label: String, init: Fragment<T>.() -> Unit) {
      fragments += Fragment<T>(component, label).apply(init)
    }
  }

  protected val fragments = mutableListOf<Fragment<T>>()

  /**
   * Lazy, so the dialog, whose init builds the center panel, is created only on first use, after
   * subclass state such as fragments and preview exists.
   */
  val dialog by lazy {
    object : DialogWrapper(project) {
      init {
        title = this@FragmentedDialog.title
        setOKButtonText(okText)
        init()
      }

      override fun createCenterPanel(): JComponent = this@FragmentedDialog.createCenterPanel()
      /**
       * Validation also runs every applier, so each validation pass writes into the Ref.
       */
      override fun doValidate(): ValidationInfo? = validate()
    }
  }

  protected abstract fun createCenterPanel(): JComponent

  fun apply(): Ref<T> = value.also {
    fragments.forEach { fragment ->
      fragment.component.syncSelection()
      fragment.applier(fragment, value)
    }
  }

  /**
   * Null when every validator passes.
   */
  fun validate(): ValidationInfo? = apply().let { fragments.firstNotNullOfOrNull { f -> f.validator(f, value)?.forComponent(f.component) } }

  fun showAndGet(): Ref<T>? = if (dialog.showAndGet()) value else null

  class Commandline<T>(
    project: Project,
    title: String,
    private val command: String,
    value: Ref<T>,
    private val description: String?,
    private val commandLine: (Ref<T>) -> String,
    private val optionsTitle: String,
    okText: String,
    private val reference: String,
    init: FragmentedDialog<T>.Builder.() -> Unit,
  ) : FragmentedDialog<T>(project, title, value, okText) {
    /**
     * A monospaced font makes the preview read like a terminal line.
     */
    val preview = JLabel().apply { font = Font(Font.MONOSPACED, Font.PLAIN, font.size) }

    init {
      // Runs in the subclass init after preview is set, so the builder code registers every
      // fragment before the panel is first built.
      Builder().init()
    }

    private fun updatePreview() {
      preview.text = commandLine(apply())
    }

    override fun createCenterPanel(): JComponent = JPanel(BorderLayout(5, 5)).apply {
      border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
      add(JPanel(GridLayout(0, 1)).apply {
        description?.let { add(JLabel(it)) }
        add(preview)
      }, BorderLayout.NORTH)
      add(JPanel(GridLayout(0, 2, 5, 5)).apply {
        border = BorderFactory.createTitledBorder(optionsTitle)
        fragments.forEach { fragment ->
          add(JLabel(fragment.label))
          add(fragment.component)
          (fragment.component.editor.editorComponent as JTextField).document.addDocumentListener(object : DocumentListener {
            // Deferred, so the preview reads the document only after the edit is complete.
            override fun insertUpdate(e: DocumentEvent) = SwingUtilities.invokeLater(::updatePreview)
            override fun removeUpdate(e: DocumentEvent) = SwingUtilities.invokeLater(::updatePreview)
            override fun changedUpdate(e: DocumentEvent) {}
          })
        }
      }, BorderLayout.CENTER)
      // Rewrites the reference's package-style prefix into a documentation address and shows it
      // after the command name.
      add(JLabel("$command: " + reference.replace("org.jetbrains.docker.", "https://docs.docker.com/")), BorderLayout.SOUTH)
      // Fills the preview once for the initial values.
      updatePreview()
    }
  }
}
