// Stand-in for the IDE platform: settings pages and the dialog that edits one.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent

interface Configurable {
  val displayName: String
  fun createComponent(): JComponent
  fun isModified(): Boolean = true
  fun apply()
  fun reset() {}
}

class ShowSettingsUtil {
  fun editConfigurable(project: Project?, configurable: Configurable, advancedInitialization: Runnable): Boolean {
    val dialog = object : DialogWrapper(project) {
      init {
        init()
      }

      override fun createCenterPanel() = configurable.createComponent()
      override fun doOKAction() = configurable.apply()
    }
    configurable.reset()
    advancedInitialization.run()
    dialog.title = configurable.displayName
    return dialog.showAndGet()
  }

  companion object {
    @JvmStatic fun getInstance() = ShowSettingsUtil()
  }
}
