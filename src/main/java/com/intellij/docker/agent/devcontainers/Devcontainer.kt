/*
 * Treats a container as a devcontainer only when its labels include the local-folder label, and
 * keeps all of its labels. The devcontainer id is read from the id label and is null when that
 * label is absent.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer

class Devcontainer(val container: DockerAgentContainer, val labels: Map<String, String>) {
  companion object {
    const val LOCAL_FOLDER_LABEL = "devcontainer.local_folder"
    const val ID_LABEL = "devcontainer.id"

    fun asDevcontainer(container: DockerAgentContainer): Devcontainer? =
      container.info?.labels?.takeIf { LOCAL_FOLDER_LABEL in it }?.let { Devcontainer(container, it) }
  }
}

fun Devcontainer.getDevcontainerId(): String? = labels[Devcontainer.ID_LABEL]
