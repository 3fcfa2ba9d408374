/*
 * Opens or focuses a single container file-browser tab in the runtime's tab manager. On first use
 * it creates a ContainerBrowserTab and hands it a factory for the tab's panel. The factory checks
 * a registry flag. With the flag on, it builds a FileSystemTree on an IJent API created inside the
 * agent container. With it off, it uses DockerContainerBrowser. The tree panel pairs the
 * scrollable tree with a vertical toolbar whose refresh action reloads it.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.components.DockerDisposablePanel
import com.intellij.docker.ui.fileTree.FileSystemTree
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.container.ContainerBrowserTab
import com.intellij.docker.view.details.container.DockerContainerBrowser
import com.intellij.docker.view.details.container.createTree
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants

class ShowFilesAction : ContainerActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    val tabManager = runtime.tabManager
    // The project is needed later for the modal progress dialog, so without one the action does
    // nothing.
    val project = e.project ?: return
    // Any existing ContainerBrowserTab is reused and only selected, so repeated invocations never
    // add a second browser tab.
    val browserTab = tabManager.findTab { it is ContainerBrowserTab }

    if (browserTab == null) {
      // The panel is not built here; the tab receives a lambda that builds it.
      val newBrowserTab = ContainerBrowserTab(tabManager, runtime) {
        createFilesPanel(project, tabManager, runtime)
      }
      tabManager.addTab(newBrowserTab)
      tabManager.selectContent(newBrowserTab.content)
    }
    else {
      tabManager.selectContent(browserTab.content)
    }
  }

  private fun createFilesPanel(project: Project, tabManager: DockerTabManager, runtime: DockerApplicationRuntime): DockerDisposablePanel {
    // The registry key picks the implementation: the IJent-backed tree when enabled, otherwise
    // DockerContainerBrowser.
    return if (Registry.`is`("docker.containers.show.files.action.with.eel")) {
      val agentContainer = runtime.agentContainer
      // This disposable is given to the tree and registered under the panel below, so the tree's
      // resources are released when the panel is disposed.
      val disposable = Disposer.newDisposable()
      val message = DockerBundle.message("ShowFiles.action.progress")
      // Blocks behind a modal progress dialog until the IJent API for the agent container exists,
      // because the tree cannot be built without it.
      val eelApi: IjentPosixApi = runWithModalProgressBlocking(project, message) {
        runtime.createIjentApi(agentContainer)
      }
      // A container without a name is passed to the tree as an empty string.
      val fileSystemTree = createTree(eelApi, tabManager.project, agentContainer.containerName ?: "", disposable)
      val tree = JBScrollPane(fileSystemTree).apply {
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
      }
      val toolbar = createToolbar(fileSystemTree)
      DockerDisposablePanel(BorderLayout()).apply {
        Disposer.register(this, disposable)
        add(tree, BorderLayout.CENTER)
        add(toolbar, BorderLayout.EAST)
      }
    }
    else {
      DockerContainerBrowser(tabManager.project, runtime)
    }
  }

  private fun createToolbar(fileSystemTree: FileSystemTree): JComponent {
    val actionGroup = DefaultActionGroup()
    actionGroup.add(RefreshAction(fileSystemTree))
    // Passing false makes the toolbar vertical, which is why it is placed on the panel's east
    // edge.
    val toolbar = ActionManager.getInstance().createActionToolbar("ShowFilesActionToolbar", actionGroup, false)
    // Setting the target component makes the toolbar's data context come from the tree.
    toolbar.targetComponent = fileSystemTree
    return toolbar.component
  }

  /**
   * The action is enabled only while the container runtime reports it is running.
   */
  override fun isEnabled(runtime: DockerApplicationRuntime): Boolean = runtime.isRunning

  /**
   * Refresh asks the tree to reload its contents through updateTree.
   */
  inner class RefreshAction(private val fileSystemTree: FileSystemTree) :
    AnAction(DockerBundle.message("ShowFiles.action.refresh.text"),
             DockerBundle.message("ShowFiles.action.refresh.file.tree.description"),
             AllIcons.Actions.Refresh) {
    override fun actionPerformed(e: AnActionEvent) {
      fileSystemTree.updateTree()
    }
  }
}
