/*
 * Defines the Docker server configuration: an API URL that defaults to the local Unix socket, a
 * connection flag and a per-configuration user-data cache. It also defines the single server type
 * that creates default configurations; createAgent builds a DockerAgent for the configured URL.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.remoteServer.ServerConfiguration
import com.intellij.remoteServer.ServerType

class DockerCloudConfiguration : ServerConfiguration() {
  var apiUrl: String = DEFAULT_API_URL
  var isConnected: Boolean = false
  val cache = UserDataHolderBase()

  companion object {
    const val DEFAULT_API_URL = "unix:///var/run/docker.sock"
  }
}

fun DockerCloudConfiguration.createAgent(): DockerAgent = DockerAgent(apiUrl)

class DockerCloudType private constructor() : ServerType<DockerCloudConfiguration>("docker") {
  override val presentableName: String get() = DockerBundle.message("DockerCloudType.name")
  override fun createDefaultConfiguration() = DockerCloudConfiguration()

  companion object {
    // The private constructor makes this the only instance.
    private val instance = DockerCloudType()
    @JvmStatic fun getInstance(): DockerCloudType = instance
  }
}
