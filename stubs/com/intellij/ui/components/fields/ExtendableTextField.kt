// Stand-in for the IDE platform: a text field that can carry extension icons at its end.
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField
import javax.swing.Icon

interface ExtendableTextComponent {
  interface Extension {
    val icon: Icon
    fun getPreferredSpace(): Int = icon.iconWidth
  }
}

open class ExtendableTextField(columns: Int = 0) : JBTextField(columns) {
  val extensions: MutableList<ExtendableTextComponent.Extension?> = mutableListOf()
}
