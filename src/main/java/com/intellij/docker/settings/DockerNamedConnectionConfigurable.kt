/*
 * Edits a container engine connection's name and API URL through two labeled fields, and apply
 * writes the trimmed values straight to the remote server and its configuration. A given tool can
 * supply a default API URL, which reset shows in place of the stored one.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.ui.utils.labeledRows
import com.intellij.openapi.options.Configurable
import com.intellij.remoteServer.configuration.RemoteServer
import javax.swing.JComponent
import javax.swing.JTextField

enum class ContainerManagementTool(val presentableName: String, val defaultApiUrl: String?) {
  DOCKER("Docker", null),
  PODMAN("Podman", "unix:///run/podman/podman.sock"),
}

class DockerNamedConnectionConfigurable(
  private val server: RemoteServer<DockerCloudConfiguration>,
  private val tool: ContainerManagementTool?,
) : Configurable {
  /**
   * Setting the name also pushes it into the name field. The property initializer sets the backing
   * field directly, so the setter never runs before nameField exists.
   */
  override var displayName: String = server.name
    set(value) {
      field = value
      nameField.text = value
    }
  val nameField = JTextField(server.name, 30)
  val apiUrlField = JTextField(30)

  override fun createComponent(): JComponent =
    labeledRows("DockerNamedConnectionConfigurable.name" to nameField, "DockerNamedConnectionConfigurable.api.url" to apiUrlField)

  override fun reset() {
    nameField.text = displayName
    // A tool default, as Podman has, wins over the stored URL. Docker has none, so the stored URL
    // shows.
    apiUrlField.text = tool?.defaultApiUrl ?: server.configuration.apiUrl
  }

  override fun apply() {
    server.name = nameField.text.trim()
    server.configuration.apiUrl = apiUrlField.text.trim()
  }
}
