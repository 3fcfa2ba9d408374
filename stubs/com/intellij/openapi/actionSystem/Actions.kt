// Stand-in for the IDE platform: actions, events, presentations, groups and toolbars.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JToolBar
import javax.swing.SwingConstants

enum class ActionUpdateThread { BGT, EDT }

class Presentation(text: String? = null) {
  var text: String? = text
    @JvmName("assignText") set
  var description: String? = null
  var icon: Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }

  fun setText(text: String?) { this.text = text }
  fun setText(text: Supplier<String>) { this.text = text.get() }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  companion object {
    const val PROJECT = "project"
  }
}

class AnActionEvent(val dataContext: DataContext, val place: String, val presentation: Presentation) {
  val project: Project? get() = dataContext.getData(DataContext.PROJECT) as Project?
}

abstract class AnAction(text: Supplier<String>? = null, description: String? = null, icon: Icon? = null) {
  constructor(text: String?, description: String?, icon: Icon?) : this(text?.let { Supplier { it } }, description, icon)

  val templatePresentation = Presentation(text?.get()).also { it.description = description; it.icon = icon }

  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup() {
  private val actions = mutableListOf<AnAction>()
  fun add(action: AnAction) { actions += action }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}

class ActionToolbar(private val place: String, private val group: ActionGroup, horizontal: Boolean) {
  var targetComponent: JComponent? = null
  /**
   * Buttons are built once from each action's template presentation, update is never called and
   * the event's data context gives null for every key, unlike the platform toolbar, which updates
   * its actions and supplies data.
   */
  val component: JComponent = JToolBar(if (horizontal) SwingConstants.HORIZONTAL else SwingConstants.VERTICAL).apply {
    isFloatable = false
    group.getChildren(null).forEach { action ->
      add(JButton(action.templatePresentation.icon).apply {
        toolTipText = action.templatePresentation.text
        addActionListener { action.actionPerformed(AnActionEvent({ null }, place, action.templatePresentation)) }
      })
    }
  }
}

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun getAction(id: String): AnAction? = actions[id]
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean) = ActionToolbar(place, group, horizontal)

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
