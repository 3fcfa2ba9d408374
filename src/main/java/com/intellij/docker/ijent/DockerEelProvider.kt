package com.intellij.docker.ijent

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.getShortedId
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.utils.awaitOnIO
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.execution.ijent.nio.registerIjentNioFs
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.platform.eel.provider.EelNioBridgeService
import com.intellij.platform.eel.provider.EelProvider
import com.intellij.platform.ijent.IjentPosixApi
import kotlinx.coroutines.launch

private class DockerEelProvider : EelProvider {
  override suspend fun tryInitialize(path: String) {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) {
      return
    }
    val expectedPath = FileUtilRt.toSystemDependentName(path)
    if (!isDockerPath(expectedPath)) {
      return
    }
    val dockerDeploymentServer = DockerUtils.getOrCreateDockerLocalServer()
    val container = getContainerByPath(expectedPath, dockerDeploymentServer) ?: return
    val containerInfo = container.info
    // Starts the container only when its info is known and reports it stopped. With null info, the
    // code goes straight on to the IJent API.
    if (containerInfo != null && !containerInfo.isRunning) {
      container.startContainer().awaitOnIO()
    }
    // The cast assumes a Docker container always gets a POSIX IJent API, matching the descriptor's
    // Posix family.
    val ijentPosixApi = DockerIjentDeployingStrategy.getOrCreateIjentApi(container, dockerDeploymentServer) as IjentPosixApi
    val componentManager = ApplicationManager.getApplication() as ComponentManagerEx
    val coroutineScope = componentManager.getServiceAsync(DockerMainCoroutineScopeHolder::class.java).scope
    // Removes the descriptor from the NIO bridge once the IJent process exits, so the path can be
    // initialized again later.
    coroutineScope.launch {
      ijentPosixApi.waitUntilExit()
      componentManager.getServiceAsync(EelNioBridgeService::class.java).unregister(ijentPosixApi.descriptor)
    }
    // Wraps the provider so paths are resolved with the container's mounts in mind.
    registerIjentNioFs(
      coroutineScope,
      ijentPosixApi,
      container.computeEelRootPath(),
      "Docker-${container.getShortedId()}",
      "docker",
      false,
    ) { fileSystemProvider ->
      MountsAwareFileSystemProvider(fileSystemProvider, container)
    }
  }
}
