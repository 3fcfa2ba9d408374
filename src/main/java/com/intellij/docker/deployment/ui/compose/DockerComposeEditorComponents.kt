/*
 * Swing parts of the compose editor: a field listing compose files separated by semicolons, with a
 * multi-select file chooser; a comma-separated services field that shows its loading state in
 * tooltips and button color; a checkbox popup for picking services; and a service-to-scale table
 * exposed as a live mutable list.
 */
package com.intellij.docker.deployment.ui.compose

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.DefaultTableModel

/**
 * Quotes each item and joins them with commas: ["a", "b"] gives "'a', 'b'".
 */
internal fun myJoinToString(items: List<String>): String = items.joinToString(", ") { "'$it'" }

private const val FILES_SEPARATOR = ";"

class ComposeFilesTextFieldEx(private val project: Project) : TextFieldWithBrowseButton() {
  /**
   * Reading splits on ";", trims and drops empty entries, so "a.yml; ;b.yml" gives ["a.yml",
   * "b.yml"]. Writing joins with "; ", which reads back to the same list.
   */
  var configurationFiles: List<String>
    get() = text.split(FILES_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }
    set(value) { text = value.joinToString("$FILES_SEPARATOR ") }

  init {
    addActionListener {
      val chooser = JFileChooser(project.basePath).apply { isMultiSelectionEnabled = true }
      // The chooser opens at the project base. Chosen files are appended after the existing ones,
      // and duplicates are kept.
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) configurationFiles = configurationFiles + chooser.selectedFiles.map { it.path }
    }
  }

  /**
   * The listener runs on every document change, including programmatic text sets, and may run more
   * than once for a single text replacement.
   */
  fun addChangeListener(listener: () -> Unit) {
    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = listener()
      override fun removeUpdate(e: DocumentEvent) = listener()
      override fun changedUpdate(e: DocumentEvent) = listener()
    })
  }
}

class DockerComposeServicesField(val expandableTextField: ExtendableTextField = ExtendableTextField(30)) :
  TextFieldWithBrowseButton(expandableTextField) {
  /**
   * "web, db,,api" parses to ["web", "db", "api"].
   */
  fun parsedServices(): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

  fun updateTextField(services: List<String>) { text = services.joinToString(", ") }

  /**
   * Removes a listed service and appends an unlisted one: from "a, b", toggling "a" gives "b" and
   * toggling "c" gives "a, b, c".
   */
  fun toggleService(service: String) {
    val services = parsedServices()
    updateTextField(if (service in services) services - service else services + service)
  }

  fun onServicesLoading() = showState(DockerBundle.message("DockerComposeServicesField.loading"), Color.GRAY)
  fun onServicesSuccessfullyLoaded() = showState(null, null)
  /**
   * A null message falls back to the generic failure text.
   */
  fun onServicesLoadFailure(errorMessage: String?) = showState(errorMessage ?: DockerBundle.message("DockerComposeServicesField.failed"), Color.RED)

  /**
   * The state shows on both the text field and the button. Success passes nulls, which clears the
   * tooltip and the color.
   */
  private fun showState(message: String?, color: Color?) {
    expandableTextField.toolTipText = message
    button.toolTipText = message
    button.foreground = color
  }
}

/**
 * One checkbox per service, in the set's iteration order, checked according to isChecked when the
 * popup is built. Clicking an item calls onChosen; the check marks are not re-read afterwards.
 */
class DockerServicesPopup(private val project: Project, private val services: Set<String>,
                          private val onChosen: (String) -> Unit, private val isChecked: (String) -> Boolean) {
  val menu = JPopupMenu().apply {
    services.forEach { service ->
      add(JCheckBoxMenuItem(service, isChecked(service)).apply { addActionListener { onChosen(service) } })
    }
  }

  fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)
}

class DockerComposeServiceScalePairPanel(private val services: () -> Set<String>) : JPanel(BorderLayout()) {
  private val model = object : DefaultTableModel(arrayOf<Any>(DockerBundle.message("DockerComposeServiceScalePairPanel.service"),
                                                             DockerBundle.message("DockerComposeServiceScalePairPanel.scale")), 0) {
    // Declaring column 1 as Integer makes the table use numeric rendering and editing for the
    // scale.
    override fun getColumnClass(columnIndex: Int) = if (columnIndex == 1) Integer::class.java else String::class.java
  }
  private val table = JTable(model)

  /**
   * A live view over the table model: reads and writes go straight to its rows. Column 1 must hold
   * a Number for get to work. set and removeAt return the previous pair, as the list contract
   * requires.
   */
  val data: MutableList<Pair<String, Int>> = object : AbstractMutableList<Pair<String, Int>>() {
    override val size get() = model.rowCount
    override fun get(index: Int) = model.getValueAt(index, 0).toString() to (model.getValueAt(index, 1) as Number).toInt()
    override fun add(index: Int, element: Pair<String, Int>) = model.insertRow(index, arrayOf(element.first, element.second))
    override fun removeAt(index: Int) = get(index).also { model.removeRow(index) }
    override fun set(index: Int, element: Pair<String, Int>) = get(index).also {
      model.setValueAt(element.first, index, 0)
      model.setValueAt(element.second, index, 1)
    }
  }

  init {
    add(JScrollPane(table).apply { preferredSize = java.awt.Dimension(300, 80) }, BorderLayout.CENTER)
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      // Adds the first known service not yet in the table, with scale 1. For services {web, db}
      // with web already present, db is added. When every service is used or none is known, a row
      // with an empty name is added.
      add(JButton("+").apply { addActionListener { data += (services().firstOrNull { s -> data.none { it.first == s } } ?: "") to 1 } })
      // Removes the selected row; with no selection the index is -1 and nothing happens.
      add(JButton("-").apply { addActionListener { table.selectedRow.takeIf { it >= 0 }?.let(data::removeAt) } })
    }, BorderLayout.SOUTH)
  }
}
