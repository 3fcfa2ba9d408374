// Stand-in for the IDE platform: a popup listing a group's actions; choosing one performs it.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JDialog
import javax.swing.JList

class ListPopup(title: String, group: ActionGroup, private val dataContext: DataContext) {
  private val actions = group.getChildren(null)
  val list = JList(actions.map { it.templatePresentation.text }.toTypedArray())
  val dialog = JDialog(null as java.awt.Frame?, title, false).apply {
    add(list)
    pack()
  }

  init {
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = choose(list.selectedIndex)
    })
  }

  fun choose(index: Int) {
    if (index < 0) return
    dialog.dispose()
    val action = actions[index]
    action.actionPerformed(AnActionEvent(dataContext, "popup", action.templatePresentation))
  }

  fun showInBestPositionFor(dataContext: DataContext) = show()
  fun showCenteredInCurrentWindow(project: Project) = show()

  private fun show() {
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
  }
}

class JBPopupFactory {
  /**
   * selectionAid and showDisabled are ignored and update is never called, so every child is
   * listed, unlike the platform popup, which can hide disabled actions.
   */
  fun createActionGroupPopup(title: String, group: ActionGroup, dataContext: DataContext, selectionAid: Any?, showDisabled: Boolean) =
    ListPopup(title, group, dataContext)

  companion object {
    @JvmStatic fun getInstance() = JBPopupFactory()
  }
}
