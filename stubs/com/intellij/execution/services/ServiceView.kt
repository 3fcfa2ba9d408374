// Stand-in for the IDE platform: the Services view; it prints what is selected and expanded.
package com.intellij.execution.services

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ServiceViewManager {
  val selected = CopyOnWriteArrayList<Any>()
  val expanded = CopyOnWriteArrayList<Any>()

  /**
   * Select and expand only record the item in a list and print a line in this stub, unlike the
   * platform's Services view, which changes its tree.
   */
  fun select(service: Any) {
    selected += service
    println("Services view: selected $service")
  }

  fun expand(service: Any) {
    expanded += service
    println("Services view: expanded $service")
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ServiceViewManager = project.getService(ServiceViewManager::class.java)
  }
}

object ServiceViewActionUtils {
  const val SELECTED_ITEM = "ServiceView.selectedItem"

  @JvmStatic fun <T> getTarget(e: AnActionEvent, cls: Class<T>): T? =
    e.dataContext.getData(SELECTED_ITEM)?.takeIf(cls::isInstance)?.let(cls::cast)
}
