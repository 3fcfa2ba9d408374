/*
 * Shows a dialog for picking a container to connect to a given Docker network and returns that
 * container's id. Container runtimes are keyed by their name minus its first character. The same
 * map supplies the combo box entries, their status icons, the validation checks and the final
 * name-to-id lookup. The dialog also shows the equivalent docker network connect command built
 * from the chosen name.
 */
package com.intellij.docker.action.networks

import com.github.dockerjava.api.model.Network
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.ui.components.ComboBoxWithAutoCompletion
import com.intellij.docker.ui.components.LookupElement
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.concurrency.annotations.RequiresEdt

@NlsSafe
private const val CONNECT_COMMAND = "docker network connect"

@RequiresEdt
fun showConnectNetworkDialogAndGetResult(project: Project,
                                         context: DockerRuntimeContext,
                                         network: Network): String? {
  // drop(1) removes the leading character, e.g. "/web" becomes "web". Runtimes with a null name
  // share a null key, and for duplicate keys the last runtime wins.
  val containers = context.runtimesManager.containers.values.associateBy { dockerContainerRuntime ->
    dockerContainerRuntime.containerName?.drop(1)
  }

  // The null key is excluded, so unnamed containers never appear as choices.
  val containerNames = containers.keys.filterNotNull()
  val alreadyUsedContainerIds = network.containers.keys

  val containersComboBox = ComboBoxWithAutoCompletion(
    CollectionComboBoxModel(containerNames),
    project,
    DockerBundle.message("ConnectNetworkDialog.specify.container")
  ) { name ->
    LookupElement(name, containers[name]?.status?.icon)
  }.also { combo ->
    combo.renderer = listCellRenderer {
      containers[value]?.status?.icon?.let { icon(it) }
      text(value)
    }
    // The prototype is as wide as the longest name, e.g. names "db" and "backend" give "#######".
    // An empty list gives an empty prototype.
    val maxLength = containerNames.maxOfOrNull { it.length } ?: 0
    combo.setPrototypeDisplayValue("#".repeat(maxLength))
  }

  val result = FragmentedDialog.Commandline(
    project,
    DockerBundle.message("ConnectNetworkDialog.title"),
    CONNECT_COMMAND,
    Ref(""),
    null,
    { container -> "$CONNECT_COMMAND ${network.name} ${container.get()}" },
    DockerBundle.message("ConnectNetworkDialog.popup.title"),
    DockerBundle.message("ConnectNetworkDialog.ok.button.text"),
    reference = "org.jetbrains.docker.engine/reference/commandline/network_connect/",
  ) {
    staticComboBoxWithLabel(containersComboBox, network.name) {
      // The selected item is used first; otherwise the typed text; otherwise an empty string.
      setApply { comboBoxText, result ->
        result.set(comboBoxText.component.selectedItem?.toString() ?: comboBoxText.component.text ?: "")
      }
      // Checks run in order, and the first failing one is reported: blank input, unknown name,
      // stopped container, then a container already attached to this network.
      setValidation { _, container ->
        when {
          container.get().isBlank() -> {
            ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.empty.container.name"))
          }
          containers[container.get()] == null -> {
            ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.container.not.exist"))
          }
          containers[container.get()]?.isRunning == false -> {
            ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.container.not.running"))
          }
          containers[container.get()]?.id in alreadyUsedContainerIds -> {
            ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.endpoint.already.exists", container.get(), network.name))
          }
          else -> null
        }
      }
    }
  }.showAndGet()
  // The dialog works with names, but the caller gets the container id. Null is returned when the
  // dialog yields no result or the name has no matching runtime.
  return result?.get()?.let {
    containers[it]?.id
  }
}
