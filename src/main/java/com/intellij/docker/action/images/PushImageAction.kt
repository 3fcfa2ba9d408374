/*
 * Pushes an image chosen in a push dialog, waits for the push to finish, then refreshes the view
 * of the target registry if the dialog named one.
 */
package com.intellij.docker.action.images

import com.intellij.docker.registry.showPushImageDialog
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.openapi.actionSystem.AnActionEvent

class PushImageAction : ImageActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) {
    val project = e.project ?: return
    // A null model means the dialog produced no result, so nothing is pushed.
    val model = showPushImageDialog(runtime.presentableName, project) ?: return
    runtime.push(project, model).awaitOnIO()
    val registry = model.registry ?: return
    DockerRegistryProvider.getProvider(registry).refresh(registry)
  }
}
