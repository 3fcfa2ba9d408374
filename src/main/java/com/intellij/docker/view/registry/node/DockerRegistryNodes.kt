/*
 * Defines the nodes of a Docker registry tree: a repository node that carries its tag nodes, and a
 * tag node shown as repository:name. Every node holds a registry configuration and an output
 * panel. The panel keeps the logging handler it is given and shows that handler's component in a
 * window of its own.
 */
package com.intellij.docker.view.registry.node

import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.view.registry.DockerRepository
import com.intellij.docker.view.registry.DockerTag
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

class DockerRegistryNodePanel(private val title: String) {
  var handler: LoggingHandlerBase? = null
    private set

  fun setLoggingHandler(handler: LoggingHandlerBase) {
    this.handler = handler
    // The window is built later on the Swing event thread, but handler is set before that, so
    // readers can see the handler before the window appears.
    SwingUtilities.invokeLater {
      JFrame(title).apply {
        add(JScrollPane(handler.component))
        pack()
        isVisible = true
      }
    }
  }
}

sealed class DockerRegistryNodeBase(val configuration: DockerRegistryConfiguration, val panel: DockerRegistryNodePanel)

class DockerRepositoryNode(configuration: DockerRegistryConfiguration, val repository: DockerRepository, panel: DockerRegistryNodePanel,
                           val tags: List<DockerRegistryTagNode>) : DockerRegistryNodeBase(configuration, panel) {
  override fun toString(): String = repository.toString()
}

class DockerRegistryTagNode(configuration: DockerRegistryConfiguration, val tag: DockerTag, panel: DockerRegistryNodePanel) :
  DockerRegistryNodeBase(configuration, panel) {
  override fun toString(): String = "${tag.repository}:${tag.name}"
}
