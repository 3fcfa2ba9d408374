/*
 * Connects a Docker server runtime chosen in the services view. It marks the runtime's
 * configuration as connected, then waits for the connection and expands its node.
 */
package com.intellij.docker.action

import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.ui.utils.expand
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.util.io.await

class DockerConnectAction : DockerRuntimeAsyncAction() {
  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerServerRuntime::class.java) ?: return

    // The connected flag is set before the connection is requested.
    runtime.configuration.isConnected = true
    expand(DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(runtime.server).await())
  }

  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerServerRuntime::class.java)

    // Shown only when the services view target is a Docker server runtime that is not already
    // connected.
    e.presentation.isEnabledAndVisible = runtime != null
                                         && !runtime.isConnected
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
