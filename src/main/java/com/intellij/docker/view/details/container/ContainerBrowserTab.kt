/*
 * Shows a container's file system as a lazily loaded tree, listing each directory by running ls
 * -1ap inside the container. The listing runs either through the container's agent or as a process
 * started via a given API. The tab remembers the panel its factory built, so disposing the tab
 * disposes that panel.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.components.DockerDisposablePanel
import com.intellij.docker.ui.fileTree.FileSystemTree
import com.intellij.docker.view.details.DockerTab
import com.intellij.docker.view.details.DockerTabContent
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.eel.provider.utils.awaitProcessResult
import com.intellij.platform.eel.provider.utils.stdoutString
import com.intellij.platform.eel.spawnProcess
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.ui.components.JBScrollPane
import kotlinx.coroutines.runBlocking
import java.awt.BorderLayout

class ContainerBrowserTab(tabManager: DockerTabManager, val runtime: DockerApplicationRuntime, panelFactory: () -> DockerDisposablePanel) :
  DockerTab(tabManager) {
  private var panel: DockerDisposablePanel? = null
  /**
   * The factory runs only when the content component is first read. Until then panel stays null
   * and dispose skips it.
   */
  override val content = DockerTabContent(DockerBundle.message("ContainerBrowserTab.title")) { panelFactory().also { panel = it } }

  override fun dispose() {
    panel?.let(Disposer::dispose)
  }
}

class DockerContainerBrowser(project: Project, runtime: DockerApplicationRuntime) : DockerDisposablePanel(BorderLayout()) {
  val tree = FileSystemTree(runtime.containerName ?: runtime.id) { directory ->
    runBlocking { runtime.agentContainer.agent.exec(runtime.id, "ls", "-1ap", directory) }
  }

  init {
    add(JBScrollPane(tree), BorderLayout.CENTER)
  }
}

fun createTree(api: IjentPosixApi, project: Project, rootName: String, disposable: Disposable): FileSystemTree =
  FileSystemTree(rootName) { directory ->
    runBlocking { api.exec.spawnProcess("ls", "-1ap", directory).eelIt().awaitProcessResult() }.stdoutString
  }.also { Disposer.register(disposable, it) }
