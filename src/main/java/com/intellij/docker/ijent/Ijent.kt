/*
 * Deploys IJent into this Docker container by handing a Docker deploying strategy, labelled with
 * the container ID, to the platform deployer.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.platform.ijent.IjentDeployer
import com.intellij.platform.ijent.spi.DeployedIjent
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
suspend fun DockerAgentContainer.deployIjent(server: RemoteServer<DockerCloudConfiguration>,
                                             scope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope()): DeployedIjent.Posix {
  val platformDescription = "Docker $containerId"
  // The strategy gets the caller's scope, which by default is a new child of the Docker main
  // coroutine scope.
  val platformDeployingStrategy = DockerIjentDeployingStrategy(server, scope, platformDescription, this)
  return IjentDeployer.deploy(platformDeployingStrategy)
}
