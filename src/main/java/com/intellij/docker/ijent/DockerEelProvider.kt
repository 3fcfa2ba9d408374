/*
 * Maps paths made of a root, "docker", a separator and a container id onto Docker containers, and
 * mounts an IJent-backed NIO file system for them. tryInitialize returns early unless
 * multi-routing is on and the path carries the prefix. It then finds the container with
 * getContainerByPath, starts it if it is known to be stopped, obtains the IJent API and registers
 * the file system under computeEelRootPath. A coroutine in the shared Docker scope unregisters the
 * descriptor from the NIO bridge once the IJent process exits.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.getDevcontainerId
import com.intellij.docker.agent.getShortedId
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.utils.awaitOnIO
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.execution.ijent.nio.registerIjentNioFs
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.platform.eel.EelPosixApi
import com.intellij.platform.eel.provider.EelNioBridgeService
import com.intellij.platform.eel.provider.EelProvider
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

private class DockerEelProvider : EelProvider {
  override suspend fun tryInitialize(path: String) {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) {
      return
    }
    // Converted first because the prefix checked next uses the platform's separators.
    val expectedPath = FileUtilRt.toSystemDependentName(path)
    if (!isDockerPath(expectedPath)) {
      return
    }
    val dockerDeploymentServer = DockerUtils.getOrCreateDockerLocalServer()
    val container = getContainerByPath(expectedPath, dockerDeploymentServer) ?: return
    val containerInfo = container.info
    // A null info does not trigger a start; the start is awaited so the container is running
    // before IJent is deployed into it.
    if (containerInfo != null && !containerInfo.isRunning) {
      container.startContainer().awaitOnIO()
    }
    val ijentPosixApi = DockerIjentDeployingStrategy.getOrCreateIjentApi(container, dockerDeploymentServer)
    val componentManager = ApplicationManager.getApplication() as ComponentManagerEx
    val coroutineScope = componentManager.getServiceAsync(DockerMainCoroutineScopeHolder::class.java).scope
    // Launched, not awaited, so tryInitialize returns at once while this watcher lives in the
    // application-wide scope.
    coroutineScope.launch {
      ijentPosixApi.waitUntilExit()
      componentManager.getServiceAsync(EelNioBridgeService::class.java).unregister(ijentPosixApi.descriptor)
    }
    // Each provider the registration builds is wrapped together with the container, so the mounted
    // file system sees it through MountsAwareFileSystemProvider.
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


private val idSeparator = if (SystemInfo.isWindows) "\\" else "-"

private val root = if (SystemInfo.isWindows) "\\\\" else "/"

/**
 * On Unix this is "/docker-"; on Windows the two-backslash root gives \\docker\ so the id reads
 * like a UNC share name.
 */
private val DOCKER_PATH_PREFIX = root + "docker" + idSeparator

internal val AGENT_KEY: Key<DockerAgent> = Key.create("com.intellij.docker.agent")

/**
 * Computes the EEL root path for the container in the format:
 * - Unix: /docker-$shortedId
 * - Windows: \\docker\\$shortedId
 */
@ApiStatus.Internal
fun DockerAgentContainer.computeEelRootPath(): String {
  // For example, short id abc123 on Unix yields /docker-abc123.
  return DOCKER_PATH_PREFIX + this.getShortedId()
}

internal fun isDockerPath(path: String): Boolean {
  return path.startsWith(DOCKER_PATH_PREFIX)
}

@ApiStatus.Internal
suspend fun RemoteServer<DockerCloudConfiguration>.getEelApi(container: DockerAgentContainer): EelPosixApi {
  return DockerIjentDeployingStrategy.getOrCreateIjentApi(container, this)
}

private fun extractIdFromPath(path: String): String? {
  // Both separators are cut, so "/docker-abc123/home" gives "abc123"; a bare "/docker-" gives an
  // empty id and thus null.
  return path.substringAfterPrefix(DOCKER_PATH_PREFIX)?.substringBefore("/")?.substringBefore("\\")?.takeIf { it.isNotEmpty() }
}

private fun String.substringAfterPrefix(prefix: String): String? {
  return if (startsWith(prefix)) substring(prefix.length) else null
}

/**
 * Finds a container by its ID from a Docker EEL path.
 * The [path] is expected to have the format:
 * - Unix: /docker-$shortedId
 * - Windows: \\docker\\$shortedId
 *
 * Uses devcontainerId when available to determine if a container is a Devcontainer,
 * ensuring correct ID matching for both Devcontainers and regular containers.
 *
 * @param path The EEL path containing the container ID
 * @param server The remote server configuration
 * @return The container if found and exactly one match exists, null otherwise
 */
internal suspend fun getContainerByPath(
  path: String,
  server: RemoteServer<DockerCloudConfiguration>,
): DockerAgentContainer? {
  // Callers must pass a prefixed path; otherwise this throws IllegalArgumentException.
  require(isDockerPath(path)) { "Path must start with '$DOCKER_PATH_PREFIX': $path" }

  val agent = service<DockerEelProviderService>().getOrCreateAgent(server.configuration)
  val containers = agent.obtainContainers().getOrThrow()
  // The extracted id is matched as a prefix, so a short id selects a full one.
  val idPrefix = extractIdFromPath(path) ?: return null
  val matches = containers.filter { container ->
    val dc = Devcontainer.asDevcontainer(container)
    val matchId = dc?.getDevcontainerId()
    // A devcontainer with an id is matched on that id only, never on its Docker container id.
    if (dc != null && matchId != null) matchId.startsWith(idPrefix)
    else container.containerId.startsWith(idPrefix)
  }

  // An ambiguous prefix matching two containers returns null, the same as no match.
  return if (matches.size == 1) matches.single() else null
}
