/*
 * Base for actions whose work suspends. The platform entry point does nothing without a project;
 * otherwise it launches the suspend overload in the plugin-wide scope and returns, so the work can
 * finish after actionPerformed has returned.
 */
package com.intellij.docker.action

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

abstract class DockerRuntimeAsyncAction : DumbAwareAction() {
  abstract suspend fun actionPerformed(e: AnActionEvent, project: Project)

  final override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    DockerMainCoroutineScopeHolder.getInstance().launch { actionPerformed(e, project) }
  }
}
