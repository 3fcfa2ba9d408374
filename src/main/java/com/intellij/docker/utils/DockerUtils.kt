/*
 * Looks up the container engine servers registered with the remote servers manager. If none uses
 * the default API URL, it creates and registers one named after the server type.
 */
package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import java.util.concurrent.CompletableFuture

object DockerUtils {
  @JvmStatic fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
    RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())

  /**
   * Synchronized, so two concurrent callers cannot both miss the lookup and each add a server.
   */
  @JvmStatic fun getOrCreateDockerLocalServer(): RemoteServer<DockerCloudConfiguration> = synchronized(this) {
    getDockerServers().firstOrNull { it.configuration.apiUrl == DockerCloudConfiguration.DEFAULT_API_URL }
    ?: RemoteServersManager.getInstance().run {
      val type = DockerCloudType.getInstance()
      createServer(type, type.presentableName).also { addServer(it) }
    }
  }
}

/**
 * Suspends on the IO dispatcher until the future finishes, then returns its result.
 */
suspend fun <T> CompletableFuture<T>.awaitOnIO(): T = withContext(Dispatchers.IO) { await() }
