/*
 * Starts and reaches an IJent agent inside a Docker container. Processes are created with "docker
 * exec -i" against the container, and closing the strategy cancels the scope it was given. The
 * companion caches one API per container id, creates it under a mutex, and drops the entry once
 * that API exits.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.spi.IjentDeployingStrategy
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

class DockerIjentDeployingStrategy(
  private val server: RemoteServer<DockerCloudConfiguration>,
  private val scope: CoroutineScope,
  val description: String,
  private val container: DockerAgentContainer,
) : IjentDeployingStrategy.Posix {
  override val descriptor: EelDescriptor = DockerEelDescriptor(container.containerId)

  override suspend fun createProcess(command: List<String>): Process = withContext(Dispatchers.IO) {
    // -i keeps stdin open so the caller can talk to the process through its pipes. The docker
    // binary gets --host from the agent's URL.
    container.agent.cliFacade.docker().processBuilder("exec", "-i", container.containerId, *command.toTypedArray()).start()
  }

  override fun close() = scope.cancel()

  companion object {
    private val apis = ConcurrentHashMap<String, IjentPosixApi>()
    private val mutex = Mutex()

    suspend fun getOrCreateIjentApi(container: DockerAgentContainer, server: RemoteServer<DockerCloudConfiguration>): IjentPosixApi =
      mutex.withLock {
        apis[container.containerId] ?: container.deployIjent(server).ijentApi.also { api ->
          apis[container.containerId] = api
          // A watcher in the plugin-wide scope waits for the API to exit, then removes the entry
          // only if it still maps to this API. A newer API for the same container is kept, and the
          // next call after removal deploys again.
          DockerMainCoroutineScopeHolder.getInstance().launch {
            api.waitUntilExit()
            apis.remove(container.containerId, api)
          }
        }
      }
  }
}
