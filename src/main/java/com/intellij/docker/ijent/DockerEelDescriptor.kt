/*
 * Resolves a Docker container id to an EEL API: the container is looked up once through the agent
 * and cached, then the IJent API for it is obtained on the local Docker server.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.components.service
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily

data class DockerEelDescriptor(private val containerId: String) : EelDescriptorWithoutNativeFileChooserSupport {
  override val osFamily: EelOsFamily = EelOsFamily.Posix
  override val userReadableDescription: String = "Docker: $containerId"
  /**
   * Declared in the body, so it is left out of the data-class equals and hashCode; descriptors
   * with the same id compare equal whether cached or not.
   */
  private var container: DockerAgentContainer? = null

  override suspend fun toEelApi(): EelApi {
    var dockerAgentContainer = container
    val serverDocker = DockerUtils.getOrCreateDockerLocalServer()
    if (dockerAgentContainer == null) {
      val agent = service<DockerEelProviderService>().getOrCreateAgent(serverDocker.configuration)
      // single throws unless exactly one listed container has this exact id, and so does a failed
      // listing; nothing is cached then, so the next call looks it up again.
      dockerAgentContainer = agent.obtainContainers().getOrThrow().single { it.containerId == containerId }
      container = dockerAgentContainer
    }
    return DockerIjentDeployingStrategy.getOrCreateIjentApi(dockerAgentContainer, serverDocker)
  }
}
