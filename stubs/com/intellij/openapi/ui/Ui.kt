// Stand-in for the IDE platform: plain Swing dialogs and components.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.ActionListener
import javax.swing.BorderFactory
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class ValidationInfo(val message: String, var component: JComponent? = null) {
  fun forComponent(component: JComponent?): ValidationInfo = apply { this.component = component }
  override fun toString(): String = message
}

abstract class DialogWrapper(protected val project: Project?) {
  var title: String = ""
  private var okText = "OK"
  val dialog = JDialog(null as java.awt.Frame?, true)
  val errorLabel = JLabel().apply { foreground = Color.RED }
  val okButton = JButton()
  private var result = false

  fun setOKButtonText(text: String) { okText = text }
  protected abstract fun createCenterPanel(): JComponent
  protected open fun doValidate(): ValidationInfo? = null
  protected open fun doOKAction() {}

  protected fun init() {
    okButton.text = okText
    okButton.addActionListener {
      val error = doValidate()
      errorLabel.text = error?.let { "<html><div style='width:400px'>${it.message}</div></html>" } ?: ""
      error?.component?.let { it.border = BorderFactory.createLineBorder(Color.RED) }
      // close(true) follows doOKAction here, so an override need not close the dialog, unlike the
      // platform, where the default doOKAction does the closing.
      if (error == null) { doOKAction(); close(true) } else dialog.pack()
    }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(okButton)
      add(JButton("Cancel").apply { addActionListener { close(false) } })
    }
    dialog.contentPane.add(createCenterPanel(), BorderLayout.CENTER)
    dialog.contentPane.add(JPanel(BorderLayout()).apply { add(errorLabel, BorderLayout.NORTH); add(buttons, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
    dialog.rootPane.defaultButton = okButton
  }

  fun close(ok: Boolean) { result = ok; dialog.dispose() }

  fun showAndGet(): Boolean {
    dialog.title = title
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    return result
  }
}

open class LabeledComponent<C : JComponent>(val component: C, text: String) : JPanel(BorderLayout()) {
  val label = JLabel(text)

  init {
    add(label, BorderLayout.NORTH)
    add(component, BorderLayout.CENTER)
  }

  fun setLabelLocation(location: String) {
    remove(label)
    add(label, location)
  }
}

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
  fun setMinimumAndPreferredWidth(width: Int) {
    preferredSize = preferredSize.apply { this.width = width }
    minimumSize = preferredSize
  }
}

open class TextFieldWithBrowseButton(val textField: JTextField = JTextField(30)) : JPanel(BorderLayout()) {
  val button = JButton("…")

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
  }

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}
