// Stand-in for the IDE platform: a combo box model.
package com.intellij.ui

import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel

class CollectionComboBoxModel<T>(items: Collection<T> = emptyList()) : AbstractListModel<T>(), ComboBoxModel<T> {
  private val items = items.toMutableList()
  private var selection: Any? = null

  val selected: T? @Suppress("UNCHECKED_CAST") get() = selection as T?
  val allItems: List<T> get() = items.toList()

  override fun getSize(): Int = items.size
  override fun getElementAt(index: Int): T = items[index]
  override fun getSelectedItem(): Any? = selection
  override fun setSelectedItem(item: Any?) {
    if (selection == item) return
    selection = item
    fireContentsChanged(this, -1, -1)
  }

  fun add(elements: List<T>) {
    if (elements.isEmpty()) return
    items += elements
    fireIntervalAdded(this, items.size - elements.size, items.size - 1)
  }

  fun removeAll() {
    if (items.isEmpty()) return
    val last = items.size - 1
    items.clear()
    fireIntervalRemoved(this, 0, last)
  }
}
