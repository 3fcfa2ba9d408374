// Stand-in for the IDE platform: a log console in a text area and on standard output.
package com.intellij.remoteServer.impl.runtime.log

import javax.swing.JTextArea
import javax.swing.SwingUtilities

open class LoggingHandlerBase(val presentableName: String) {
  val component = JTextArea(20, 80).apply { isEditable = false }
  private val printed = StringBuffer()
  val text: String get() = printed.toString()

  open fun print(text: String) {
    printed.append(text)
    System.out.print("[$presentableName] $text".let { if (it.endsWith("\n")) it else it + "\n" })
    SwingUtilities.invokeLater { component.append(text) }
  }
}
