/*
 * Gathers UI helpers for the container views: selecting and expanding a server node in the
 * services view, colored dot icons per container status, and a simple server picker dialog. It
 * also provides a terminal that prints a pipe's lines, and a bridge that collects a string flow
 * into a sink as a future. The terminal and the redirect both start coroutines and return at once,
 * so their output arrives later.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.execution.services.ServiceViewManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.CompletableFuture
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

fun select(runtime: DockerServerRuntime) = ServiceViewManager.getInstance(runtime.project).select(runtime)

fun expand(runtime: DockerServerRuntime) = ServiceViewManager.getInstance(runtime.project).expand(runtime)

private class StatusIcon(private val color: Color) : Icon {
  // Draws a 10-pixel dot inset 3 pixels into the 16-pixel square, which centers it (3 + 10 + 3 =
  // 16).
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    g.fillOval(x + 3, y + 3, 10, 10)
  }
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
}

private val runningIcon: Icon = StatusIcon(Color(0x59A869))
private val warningIcon: Icon = StatusIcon(Color(0xE0A030))
private val errorIcon: Icon = StatusIcon(Color(0xDB5860))
private val stoppedIcon: Icon = StatusIcon(Color.GRAY)

/**
 * Healthy and plain running share green, while a starting health check and paused share the
 * warning colour.
 */
fun getContainerIcon(status: DockerContainerStatus): Icon = when (status) {
  is DockerContainerStatus.Up.Running, is DockerContainerStatus.Up.Healthy -> runningIcon
  is DockerContainerStatus.Up.CheckHealthy, is DockerContainerStatus.Paused -> warningIcon
  is DockerContainerStatus.Up.Unhealthy -> errorIcon
  is DockerContainerStatus.Stopped -> stoppedIcon
}

fun showSelectDockerServerDialog(project: Project?, servers: List<RemoteServer<DockerCloudConfiguration>>,
                                 title: String, label: String, okText: String): RemoteServer<DockerCloudConfiguration>? {
  val combo = JComboBox(servers.toTypedArray())
  val dialog = object : DialogWrapper(project) {
    init {
      this.title = title
      setOKButtonText(okText)
      init()
    }

    override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
      add(JLabel(label), BorderLayout.WEST)
      add(combo, BorderLayout.CENTER)
    }
  }
  // The combo holds only the given servers, so the cast matches whatever is selected. An empty
  // list or cancel yields null.
  @Suppress("UNCHECKED_CAST")
  return if (dialog.showAndGet()) combo.selectedItem as RemoteServer<DockerCloudConfiguration>? else null
}

fun createTerminal(pipe: DockerTerminalPipe, debugId: String, project: Project): LoggingHandlerBase =
  LoggingHandlerBase(debugId).also { terminal ->
    terminal.component.caret.isVisible = pipe.showCursor
    pipe.scope.launch {
      // Runs in the pipe's scope, so printing stops when that scope is cancelled. Error lines get
      // an "Error: " prefix, and every line gets a newline.
      for (line in pipe.lines) terminal.print(if (line.isError) "Error: ${line.text}\n" else line.text + "\n")
    }
  }

class DockerRedirectToTerminal(private val sink: (String) -> Unit) {
  /**
   * Collects in the shared main scope. The future completes when the flow ends and fails if
   * collection throws.
   */
  fun redirectToTerminalLater(output: Flow<String>): CompletableFuture<Unit> =
    DockerMainCoroutineScopeHolder.getInstance().scope.future { output.collect(sink) }
}
