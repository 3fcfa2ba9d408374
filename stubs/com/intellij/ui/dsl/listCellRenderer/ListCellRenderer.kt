// Stand-in for the IDE platform: a list cell renderer builder.
package com.intellij.ui.dsl.listCellRenderer

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

class LcrRow<T>(val value: T) {
  var icon: Icon? = null
  var text: String = ""
  fun icon(icon: Icon) { this.icon = icon }
  fun text(text: String) { this.text = text }
}

fun <T> listCellRenderer(init: LcrRow<T>.() -> Unit): ListCellRenderer<in T> = object : ListCellRenderer<T> {
  private val delegate = DefaultListCellRenderer()

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, selected: Boolean, focus: Boolean): Component {
    val row = LcrRow(value).apply { if (value != null) init() }
    return delegate.getListCellRendererComponent(list, row.text, index, selected, focus).also { delegate.icon = row.icon }
  }
}
