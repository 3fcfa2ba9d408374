/*
 * Base for actions on the application runtime selected in the services view. update hides the
 * action when no such runtime is selected and disables it when isEnabled refuses it. The
 * asynchronous run reads the selection again and checks isEnabled again, so a runtime that became
 * ineligible after update is skipped.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

abstract class ContainerActionBase : DockerRuntimeAsyncAction() {
  abstract suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime)
  open fun isEnabled(runtime: DockerApplicationRuntime): Boolean = true

  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java)
    e.presentation.isVisible = runtime != null
    e.presentation.isEnabled = runtime != null && isEnabled(runtime)
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java) ?: return
    if (isEnabled(runtime)) doPerformAction(e, runtime)
  }
}
