/*
 * Builds one child action per container management tool, in enum order, and each child adds a
 * configuration for its tool. The children are rebuilt on every getChildren call and stay
 * available during indexing.
 */
package com.intellij.docker.action

import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class AddContainerManagementToolActionGroup : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = ContainerManagementTool.entries.map { tool ->
    object : DumbAwareAction({ tool.presentableName }) {
      override fun actionPerformed(e: AnActionEvent) = doAddContainerToolConfiguration(e, tool)
    }
  }.toTypedArray()
}
