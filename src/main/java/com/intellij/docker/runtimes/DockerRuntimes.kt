/*
 * Models a connected container engine and its contents. DockerServerRuntime creates an agent from
 * the server configuration, then refresh replaces the container, image and network snapshots in
 * one pass on the IO dispatcher. Containers are wrapped in DockerApplicationRuntime, which derives
 * a status from the agent's container info and keeps its tab manager across refreshes. Images are
 * wrapped once per repository tag in DockerImageRuntime, which tags and pushes to a chosen
 * registry. connect must run before agent is read, because agent is lateinit.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.AuthConfig
import com.github.dockerjava.api.model.Network
import com.github.dockerjava.api.model.PushResponseItem
import com.github.dockerjava.api.async.ResultCallback
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.createAgent
import com.intellij.docker.ijent.DockerIjentDeployingStrategy
import com.intellij.docker.registry.PushImageModel
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.project.Project
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CompletableFuture

class DockerServerRuntime(val project: Project, val server: RemoteServer<DockerCloudConfiguration>) {
  val configuration: DockerCloudConfiguration get() = server.configuration
  lateinit var agent: DockerAgent
    private set
  @Volatile var isConnected: Boolean = false
    private set
  var containers: Map<String, DockerApplicationRuntime> = emptyMap()
    private set
  var images: Map<String, DockerImageRuntime> = emptyMap()
    private set
  var networks: List<Network> = emptyList()
    private set

  suspend fun connect() {
    // agent is set before refresh reads it. isConnected turns true only after the first refresh
    // completes, so a failing ping or listing leaves it false.
    agent = configuration.createAgent()
    refresh()
    isConnected = true
  }

  suspend fun refresh() = withContext(Dispatchers.IO) {
    val api = agent.api
    // Pings first, so an unreachable daemon throws before any snapshot is replaced.
    api.pingCmd().exec()
    // Keeps the previous map so each surviving container gets its existing tab manager back and
    // its open tabs survive. Containers that are gone drop theirs.
    val old = containers
    containers = agent.obtainContainers().getOrThrow().associate { container ->
      container.containerId to DockerApplicationRuntime(this@DockerServerRuntime, container, old[container.containerId]?.tabManager)
    }
    // Builds one entry per repository tag, keyed by that tag, e.g. an image tagged a:1 and a:2
    // gives two entries sharing its id. Images with null repoTags add nothing.
    images = api.listImagesCmd().exec().flatMap { image -> image.repoTags.orEmpty().map { it to DockerImageRuntime(this@DockerServerRuntime, it, image.id) } }.toMap()
    networks = api.listNetworksCmd().exec()
  }

  val context: DockerRuntimeContext get() = DockerRuntimeContext(project, this)

  override fun toString(): String = server.name
}

class DockerRuntimeContext(val project: Project, val runtimesManager: DockerServerRuntime)

class DockerApplicationRuntime(val serverRuntime: DockerServerRuntime, val agentContainer: DockerAgentContainer, tabManager: DockerTabManager?) {
  val id: String get() = agentContainer.containerId
  val containerName: String? get() = agentContainer.containerName
  val isRunning: Boolean get() = agentContainer.info?.isRunning == true
  /**
   * drop(1) removes the first character of the name, e.g. /web becomes web. Without a name the id
   * titles the tabs.
   */
  val tabManager: DockerTabManager = tabManager ?: DockerTabManager(serverRuntime.project, containerName?.drop(1) ?: id)

  val status: DockerContainerStatus
    get() {
      val info = agentContainer.info
      // A missing info counts as stopped, and paused is checked before the running flag. For
      // running containers the health marker in the status text decides, e.g. "Up 5 minutes
      // (healthy)" gives Healthy, while no marker gives Running.
      return when {
        info == null -> DockerContainerStatus.Stopped()
        info.state == "paused" -> DockerContainerStatus.Paused()
        !info.isRunning -> DockerContainerStatus.Stopped()
        "(healthy)" in info.status -> DockerContainerStatus.Up.Healthy()
        "(unhealthy)" in info.status -> DockerContainerStatus.Up.Unhealthy()
        "(health: starting)" in info.status -> DockerContainerStatus.Up.CheckHealthy()
        else -> DockerContainerStatus.Up.Running()
      }
    }

  suspend fun createIjentApi(container: DockerAgentContainer): IjentPosixApi =
    DockerIjentDeployingStrategy.getOrCreateIjentApi(container, serverRuntime.server)

  override fun toString(): String = containerName ?: id
}

class DockerImageRuntime(val serverRuntime: DockerServerRuntime, val presentableName: String, val imageId: String) {
  fun push(project: Project, model: PushImageModel): CompletableFuture<Unit> = CompletableFuture.supplyAsync {
    val api = serverRuntime.agent.api
    // Prefixes a non-blank registry address, e.g. host:5000 and team/app give host:5000/team/app.
    // With no registry, or a blank address, the repository stands alone.
    val repository = listOfNotNull(model.registry?.address?.takeIf { it.isNotBlank() }, model.repository).joinToString("/")
    api.tagImageCmd(imageId, repository, model.tag).exec()
    // With no registry the auth config is null.
    val auth = model.registry?.let { AuthConfig().withRegistryAddress(it.address).withUsername(it.username).withPassword(it.passwordSafe) }
    // awaitCompletion blocks this pool thread until the push stream ends, so the future completes
    // only after the whole push.
    api.pushImageCmd(repository).withTag(model.tag).withAuthConfig(auth).exec(object : ResultCallback.Adapter<PushResponseItem>() {
      override fun onNext(item: PushResponseItem) {
        // A stream item carrying an error detail is passed to onError, wrapped in an
        // IllegalStateException with its message.
        item.errorDetail?.message?.let { onError(IllegalStateException(it)) }
        println(listOfNotNull(item.id, item.status, item.progress).joinToString(" "))
      }
    }).awaitCompletion()
    Unit
  }

  override fun toString(): String = presentableName
}
