// Stand-in for the IDE platform: plain Swing text field and scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane
import javax.swing.JTextField

open class JBTextField(columns: Int = 0) : JTextField(columns)

class JBScrollPane(view: Component) : JScrollPane(view)
