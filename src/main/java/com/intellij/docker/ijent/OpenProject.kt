/*
 * Opens a directory inside a Docker agent container as an IDE project: the suspending function
 * resolves the container's root path, initializes eel for that root, joins the given path under it
 * and opens or imports the result; the blocking variant runs the same steps under a modal progress
 * dialog.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.platform.eel.provider.EelInitialization
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
suspend fun DockerAgentContainer.openProject(path: String, server: RemoteServer<DockerCloudConfiguration>) {
  val eelRoot: String = computeEelRootPath()

  // Initialization finishes before the project path is built and opened.
  EelInitialization.runEelInitialization(eelRoot)
  // For example, root "/r" and path "app/src" give "/r/app/src".
  val projectPath = Path.of(eelRoot, path)

  ProjectUtil.openOrImportAsync(
    projectPath,
    OpenProjectTask {
      // Opens an existing .idea directory at the path, or creates a new project there if none
      // exists.
      PlatformProjectOpenProcessor.configureToOpenDotIdeaOrCreateNewIfNotExists(this, projectPath, null)
      // Always opens in a new frame rather than reusing the current one.
      forceOpenInNewFrame = true
    }
  )
}


@ApiStatus.Internal
fun DockerAgentContainer.openProjectUnderModalProgress(path: String, server: RemoteServer<DockerCloudConfiguration>) {
  // Blocks the caller until openProject completes.
  runWithModalProgressBlocking(
    owner = ModalTaskOwner.guess(),
    title = DockerBundle.message("Docker.openProject.progress")
  ) {
    openProject(path, server)
  }
}
