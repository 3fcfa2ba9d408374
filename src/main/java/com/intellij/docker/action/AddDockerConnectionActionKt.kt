@file:JvmName("AddDockerConnectionActionKt")

package com.intellij.docker.action

import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.DockerNamedConnectionConfigurable
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.ui.utils.select
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.text.UniqueNameGenerator

/**
 * The name is checked only against servers of the Docker type, starting from the type's
 * presentable name.
 */
private fun generateUniqueDockerServerName(): String {
  val type = DockerCloudType.getInstance()
  val servers = RemoteServersManager.getInstance().getServers(type).toSet()
  return UniqueNameGenerator.generateUniqueName(type.presentableName) { name -> servers.none { it.name == name } }
}

internal fun doAddContainerToolConfiguration(e: AnActionEvent, containerManagementTool: ContainerManagementTool?) {
  // Nothing happens without a project, since the settings dialog and the runtimes manager are both
  // project-scoped.
  val project = e.project ?: return
  val name = generateUniqueDockerServerName()
  val remoteServersManager = RemoteServersManager.getInstance()
  val type = DockerCloudType.getInstance()
  // The server is only created here; it is registered with addServer only after the dialog is
  // confirmed, so a cancelled dialog leaves nothing behind.
  val server = remoteServersManager.createServer(type, name)
  val configurable = DockerNamedConnectionConfigurable(server, containerManagementTool)
  val advancedInitialization = Runnable {
    configurable.displayName = name
  }
  if (ShowSettingsUtil.getInstance().editConfigurable(project, configurable, advancedInitialization)) {
    remoteServersManager.addServer(server)
    // Select and expand run once the connection completes, not when the dialog closes.
    DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).thenAccept {
      select(it)
      expand(it)
    }
  }
}
