package com.intellij.docker.action

import com.intellij.docker.DockerCloudType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.CloudBundle

class AddDockerConnectionAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // From the "GoToAction" search popup the text names the connection type in full; elsewhere a
    // short title is used.
    if (e.place == "GoToAction") {
      e.presentation.setText(CloudBundle.messagePointer("new.cloud.connection.configurable.title", DockerCloudType.getInstance().presentableName))
    }
    else {
      e.presentation.text = DockerBundle.message("AddDockerConnectionAction.title")
    }
  }

  /**
   * update only reads the event, the registry-free presentation and bundle strings, so it can run
   * off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With the registry flag on, the user first picks a tool from a popup; otherwise the dialog
    // opens directly with no preselected tool.
    if (Registry.`is`("use.new.container.management.tools.ui")) {
      val popup = JBPopupFactory.getInstance().createActionGroupPopup(
        DockerBundle.message("AddContainerManagementToolActionGroup.text"), AddContainerManagementToolActionGroup(), e.dataContext, null,
        false)
      val project = e.project
      // Without a project there is no window to center in, so the popup is placed relative to the
      // data context.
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
