/*
 * Talks to one Docker daemon, chosen by API URL, through docker-java and through the docker CLI.
 * It lists containers as snapshot objects, runs exec commands and collects their output, streams
 * image pull progress as a flow, and runs CLI commands that fail on a nonzero exit. Members share
 * the API client, and the CLI facade is built from the same URL, so every call reaches the same
 * daemon.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.model.Container
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.PullResponseItem
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.util.concurrent.CompletableFuture

class DockerAgent(val apiUrl: String) {
  private val config = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(apiUrl).build()
  val api: DockerClient = DockerClientImpl.getInstance(config, ZerodepDockerHttpClient.Builder().dockerHost(config.dockerHost).build())
  val dockerClient = DockerAgentClient(api)
  val cliFacade = DockerCliFacade(apiUrl)

  /**
   * Pings the daemon; any exception counts as not connected.
   */
  fun isConnected(): Boolean = runCatching { api.pingCmd().exec() }.isSuccess

  /**
   * showAll also lists stopped containers. Failures come back inside the Result instead of being
   * thrown.
   */
  suspend fun obtainContainers(): Result<List<DockerAgentContainer>> = runCatching {
    withContext(Dispatchers.IO) { api.listContainersCmd().withShowAll(true).exec().map { DockerAgentContainer(this@DockerAgent, it) } }
  }

  /**
   * Creates an exec with stdout and stderr attached, starts it and blocks until it completes.
   * runInterruptible lets coroutine cancellation interrupt that wait.
   */
  suspend fun exec(containerId: String, vararg command: String): String = runInterruptible(Dispatchers.IO) {
    val execId = api.execCreateCmd(containerId).withCmd(*command).withAttachStdout(true).withAttachStderr(true).exec().id
    val output = StringBuilder()
    api.execStartCmd(execId).exec(object : ResultCallback.Adapter<Frame>() {
      // Only STDOUT frames are appended, so the stderr output is not returned.
      override fun onNext(frame: Frame) { if (frame.streamType.name == "STDOUT") output.append(frame.payload.decodeToString()) }
    }).awaitCompletion()
    output.toString()
  }
}

class DockerAgentClient(val api: DockerClient) {
  /**
   * The repository is joined from its non-empty parts: ("", "library", "redis") gives
   * "library/redis", and ("ghcr.io", "org", "app") gives "ghcr.io/org/app". Authentication comes
   * from the default client config for that repository. With a null tag, no tag is set on the
   * command.
   */
  fun asyncPullImage(registry: String, namespace: String, name: String, tag: String?): Flow<String> = callbackFlow {
    val repository = listOf(registry, namespace, name).filter { it.isNotEmpty() }.joinToString("/")
    val auth = DefaultDockerClientConfig.createDefaultConfigBuilder().build().effectiveAuthConfig(repository)
    val command = api.pullImageCmd(repository).withAuthConfig(auth)
    if (tag != null) command.withTag(tag)
    val callback = command.exec(object : ResultCallback.Adapter<PullResponseItem>() {
      override fun onNext(item: PullResponseItem) {
        val error = item.errorDetail?.message
        // An item with an error detail ends the flow with that message as an
        // IllegalStateException. Other items are emitted as "id status progress", with null parts
        // left out.
        if (error != null) channel.close(IllegalStateException(error))
        else trySend(listOfNotNull(item.id, item.status, item.progress).joinToString(" "))
      }
      override fun onError(throwable: Throwable) { channel.close(throwable) }
      override fun onComplete() { channel.close() }
    })
    // Closing the docker callback when the flow ends or its collector cancels stops the pull
    // stream.
    awaitClose { callback.close() }
  }
}

class DockerContainerInfo(val state: String, val status: String, val labels: Map<String, String>, val bindMounts: Map<String, String>) {
  /**
   * Only the exact state "running" counts as running.
   */
  val isRunning: Boolean get() = state == "running"
}

/**
 * A snapshot of one listed container. The name is the first listed name, such as "/web".
 */
class DockerAgentContainer(val agent: DockerAgent, container: Container) {
  val containerId: String = container.id
  val containerName: String? = container.names?.firstOrNull()
  /**
   * info is always built here, and a missing state, status or labels become empty. Only mounts
   * with a source, a destination and no volume driver are kept, keyed by destination and mapped to
   * source.
   */
  val info: DockerContainerInfo? = DockerContainerInfo(
    container.state ?: "", container.status ?: "", container.labels ?: emptyMap(),
    container.mounts.orEmpty().filter { it.source != null && it.destination != null && it.driver == null }
      .associate { it.destination!! to it.source!! })

  /**
   * Runs on the common fork-join pool; an exception from the start command completes the future
   * exceptionally.
   */
  fun startContainer(): CompletableFuture<Unit> = CompletableFuture.supplyAsync { agent.api.startContainerCmd(containerId).exec(); Unit }
}

/**
 * The first 12 characters of the id; a shorter id is returned whole.
 */
fun DockerAgentContainer.getShortedId(): String = containerId.take(12)

class DockerCliFacade(private val apiUrl: String) {
  fun docker(): DockerCli = DockerCli(apiUrl)
}

class DockerCli(private val apiUrl: String) {
  /**
   * Every command is prefixed with "docker --host <apiUrl>", so it targets the same daemon as the
   * API client.
   */
  fun processBuilder(vararg args: String): ProcessBuilder = ProcessBuilder(listOf("docker", "--host", apiUrl) + args)

  suspend fun run(vararg args: String): String = runInterruptible(Dispatchers.IO) {
    // stderr is merged into stdout, and all output is read before waitFor, so the process cannot
    // stall on a full pipe. A nonzero exit throws with the trimmed output as its message.
    val process = processBuilder(*args).redirectErrorStream(true).start()
    val output = process.inputStream.readBytes().decodeToString()
    if (process.waitFor() != 0) throw DockerCliException(output.trim())
    output
  }

  suspend fun login(registry: String, username: String, password: String) {
    run("login", registry, "--username", username, "--password", password)
  }
}

class DockerCliException(message: String) : Exception(message)
