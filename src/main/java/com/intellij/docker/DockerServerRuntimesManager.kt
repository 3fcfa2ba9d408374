/*
 * Per-project service with two maps keyed by server: one holds a lazily created runtime per
 * server, and the other holds the latest connection future per server. A new connect is launched
 * in the plugin-wide scope only when there is no usable future.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class DockerServerRuntimesManager(private val project: Project) {
  private val runtimes = ConcurrentHashMap<RemoteServer<DockerCloudConfiguration>, DockerServerRuntime>()
  private val connections = ConcurrentHashMap<RemoteServer<DockerCloudConfiguration>, CompletableFuture<DockerServerRuntime>>()

  fun getServerRuntime(server: RemoteServer<DockerCloudConfiguration>): DockerServerRuntime =
    runtimes.computeIfAbsent(server) { DockerServerRuntime(project, it) }

  /**
   * compute is atomic per key, so concurrent callers share one in-flight future. A future is
   * replaced when it failed, or when it completed with a runtime that reports it is not connected;
   * join does not block here because isDone is checked first. Reconnects reuse the cached runtime
   * object.
   */
  fun getOrCreateConnection(server: RemoteServer<DockerCloudConfiguration>): CompletableFuture<DockerServerRuntime> =
    connections.compute(server) { _, old ->
      old?.takeUnless { it.isCompletedExceptionally || (it.isDone && !it.join().isConnected) }
      ?: DockerMainCoroutineScopeHolder.getInstance().scope.future { getServerRuntime(server).apply { connect() } }
    }!!

  companion object {
    @JvmStatic fun getInstance(project: Project): DockerServerRuntimesManager = project.getService(DockerServerRuntimesManager::class.java)
  }
}
