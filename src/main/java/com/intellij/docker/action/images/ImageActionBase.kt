/*
 * Base for image actions. They are shown and enabled only when an image runtime is the
 * services-view target. The asynchronous run reads the target again and does nothing if it is
 * gone. There is no per-action enablement check.
 */
package com.intellij.docker.action.images

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

abstract class ImageActionBase : DockerRuntimeAsyncAction() {
  abstract suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = ServiceViewActionUtils.getTarget(e, DockerImageRuntime::class.java) != null
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    doPerformAction(e, ServiceViewActionUtils.getTarget(e, DockerImageRuntime::class.java) ?: return)
  }
}
