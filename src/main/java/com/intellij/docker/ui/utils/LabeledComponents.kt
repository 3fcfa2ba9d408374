/*
 * Offers small layout helpers: a two-column grid of localized labels and components, wrappers that
 * put a label and a suffix around a component, and a browse field that fills in chosen file paths.
 * It also aligns labels by giving every visible labeled component's label the same width. That
 * alignment reruns on each hierarchy change of a settings editor's component.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.i18n.DockerBundle
import com.intellij.execution.ui.SettingsEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel

class LabeledComponentWithSuffix<C : JComponent>(val component: C, label: String, suffix: String) : JPanel(BorderLayout(5, 0)) {
  init {
    add(JLabel(label), BorderLayout.WEST)
    add(component, BorderLayout.CENTER)
    add(JLabel(suffix), BorderLayout.EAST)
  }
}

/**
 * One row per pair. The keys are bundle keys resolved through DockerBundle, not display text.
 */
fun labeledRows(vararg rows: Pair<String, JComponent>): JComponent = JPanel(GridLayout(rows.size, 2, 5, 5)).apply {
  rows.forEach { (key, component) -> add(JLabel(DockerBundle.message(key))); add(component) }
}

fun <C : JComponent> C.wrapToLabeledComponent(text: String): LabeledComponent<C> = LabeledComponent(this, text)

fun <C : JComponent> C.wrapToLabeledComponentWithSuffix(label: String, suffix: String) = LabeledComponentWithSuffix(this, label, suffix)

fun <T : LabeledComponent<*>> T.labelToWest(): T = apply { setLabelLocation(BorderLayout.WEST) }

/**
 * Runs block only for a visible component and otherwise returns null, e.g. to read a field only
 * while it is shown.
 */
fun <C : JComponent, R> C.ifVisibleOrNull(block: C.() -> R): R? = if (isVisible) block() else null

fun textFieldWithMultiFileBrowseButton(project: Project?, descriptor: FileChooserDescriptor): TextFieldWithBrowseButton =
  TextFieldWithBrowseButton().apply {
    addActionListener {
      // Opens in the project's base directory. Without a project it uses the chooser's default.
      val chooser = JFileChooser(project?.basePath).apply {
        dialogTitle = descriptor.title
        isMultiSelectionEnabled = descriptor.multiple
      }
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        // Joins the chosen paths with "; " into the field text.
        text = chooser.selectedFiles.joinToString("; ") { it.path }
      }
    }
  }

fun <T : Any> T.withDynamicAnchorRecompute(): T = apply {
  // Only settings editors and fragments have a root component here, and any other receiver is
  // returned unchanged.
  val root = when (this) {
    is SettingsEditor<*> -> component
    is SettingsEditorFragment<*, *> -> component
    else -> return@apply
  }
  root.addHierarchyListener { alignLabels(root) }
}

private fun alignLabels(root: Container) {
  fun Container.labeled(): List<LabeledComponent<*>> =
    components.flatMap { (if (it is LabeledComponent<*>) listOf(it) else emptyList()) + ((it as? Container)?.labeled() ?: emptyList()) }
  val labels = root.labeled().filter { it.isVisible }.map { it.label }
  // Clearing the preferred sizes first lets each label report its natural width, so the common
  // width can shrink as well as grow.
  labels.forEach { it.preferredSize = null }
  // With no visible labels there is nothing to align.
  val width = labels.maxOfOrNull { it.preferredSize.width } ?: return
  labels.forEach { it.preferredSize = Dimension(width, it.preferredSize.height) }
}
