/*
 * Lets the user add a new Docker server connection. When a registry flag is on, the action shows a
 * popup of container management tools; when it is off, it goes straight to the shared helper with
 * no tool chosen. The helper creates a uniquely named server and edits it in a settings dialog. It
 * registers the server and opens its connection only if that dialog is accepted.
 */
package com.intellij.docker.action

import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.DockerNamedConnectionConfigurable
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.ui.utils.select
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.CloudBundle
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.text.UniqueNameGenerator

class AddDockerConnectionAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // From "GoToAction" the text uses the generic new-connection title with the Docker type name,
    // so the entry can be found by search; every other place gets the Docker-specific title.
    if (e.place == "GoToAction") {
      e.presentation.setText(CloudBundle.messagePointer("new.cloud.connection.configurable.title", DockerCloudType.getInstance().presentableName))
    }
    else {
      e.presentation.text = DockerBundle.message("AddDockerConnectionAction.title")
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update reads only the event and resource bundles, so it can run on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    if (Registry.`is`("use.new.container.management.tools.ui")) {
      val popup = JBPopupFactory.getInstance().createActionGroupPopup(
        DockerBundle.message("AddContainerManagementToolActionGroup.text"), AddContainerManagementToolActionGroup(), e.dataContext, null,
        false)
      val project = e.project
      // Without a project there is no window to centre in, so the popup is placed relative to the
      // data context instead.
      if (project == null) {
        popup.showInBestPositionFor(e.dataContext)
      }
      else {
        popup.showCenteredInCurrentWindow(project)
      }
    }
    else {
      doAddContainerToolConfiguration(e, containerManagementTool = null)
    }
  }
}

private fun generateUniqueDockerServerName(): String {
  val type = DockerCloudType.getInstance()
  val servers = RemoteServersManager.getInstance().getServers(type).toSet()
  // Starts from the type's presentable name and varies it until no existing server of this type
  // has the same name. The set is built once, so each candidate name is checked against a single
  // snapshot of the servers.
  return UniqueNameGenerator.generateUniqueName(type.presentableName) { name -> servers.none { it.name == name } }
}

internal fun doAddContainerToolConfiguration(e: AnActionEvent, containerManagementTool: ContainerManagementTool?) {
  // No project means no settings dialog can be shown, so nothing is created.
  val project = e.project ?: return
  val name = generateUniqueDockerServerName()
  val remoteServersManager = RemoteServersManager.getInstance()
  val type = DockerCloudType.getInstance()
  // The server object exists here but is not registered; it is added only after the dialog is
  // accepted, so cancelling leaves no server behind.
  val server = remoteServersManager.createServer(type, name)
  val configurable = DockerNamedConnectionConfigurable(server, containerManagementTool)
  // Sets the display name when the dialog initialises the configurable, so the dialog shows the
  // generated name.
  val advancedInitialization = Runnable {
    configurable.displayName = name
  }
  if (ShowSettingsUtil.getInstance().editConfigurable(project, configurable, advancedInitialization)) {
    remoteServersManager.addServer(server)
    // Opening the connection is asynchronous; the new runtime is selected and expanded only once
    // it is ready.
    DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).thenAccept {
      select(it)
      expand(it)
    }
  }
}
