/*
 * Provides a text field that reads and writes a list as comma-separated text, and an editable
 * combo box that completes typed prefixes from its items. The combo box listens to key and
 * document events, and it defers both completion and selection syncing to a later event-queue turn
 * so they run after Swing has applied the edit.
 */
package com.intellij.docker.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBTextField
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.JTextField

class CommaSeparatedField<T>(emptyText: String, private val parser: (String) -> T) : JBTextField() {
  init {
    toolTipText = emptyText
  }

  /**
   * Reading splits on commas, trims each piece, drops empty ones and parses the rest, e.g. "a, ,b"
   * gives parser("a") and parser("b"). Writing joins the items with a comma and a space.
   */
  var value: List<T>
    get() = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map(parser)
    set(value) { text = value.joinToString(", ") }
}

class LookupElement(val lookupString: String, val icon: Icon?) {
  override fun toString(): String = lookupString
}

class ComboBoxWithAutoCompletion<E>(private val collectionModel: CollectionComboBoxModel<E>, val project: Project, placeholder: String,
                                    val lookup: (E) -> LookupElement) : ComboBox<E>(collectionModel) {
  private val editorField get() = editor.editorComponent as JTextField

  init {
    setEditable(true)
    editorField.toolTipText = placeholder
    editorField.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        // Control characters such as backspace do not trigger completion, so deleted text is not
        // filled back in.
        if (Character.isISOControl(e.keyChar)) return
        SwingUtilities.invokeLater { complete() }
      }
    })
    editorField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = SwingUtilities.invokeLater(::syncSelection)
      override fun removeUpdate(e: DocumentEvent) = SwingUtilities.invokeLater(::syncSelection)
      override fun changedUpdate(e: DocumentEvent) {}
    })
  }

  fun syncSelection() {
    val typed = text ?: return
    // Selects the item whose text equals the editor text, or the raw string when none matches. The
    // guard skips reassigning a selection that already matches.
    if (selectedItem?.toString() != typed) selectedItem = collectionModel.allItems.firstOrNull { it.toString() == typed } ?: typed
  }

  val text: String? get() = editorField.text

  private fun complete() {
    // Only the text left of the caret counts as the prefix.
    val typed = editorField.text.substring(0, editorField.caretPosition)
    if (typed.isEmpty()) return
    val match = collectionModel.allItems.map(lookup).firstOrNull { it.lookupString.startsWith(typed) } ?: return
    editorField.text = match.lookupString
    // Selects the completed suffix so that further typing replaces it, e.g. typing ng with item
    // nginx leaves inx selected.
    editorField.select(typed.length, match.lookupString.length)
  }
}
