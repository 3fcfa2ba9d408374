package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.Configurable
import com.intellij.remoteServer.configuration.RemoteServer
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

enum class ContainerManagementTool(val presentableName: String, val defaultApiUrl: String?) {
  DOCKER("Docker", null),
  PODMAN("Podman", "unix:///run/podman/podman.sock"),
}

class DockerNamedConnectionConfigurable(
  private val server: RemoteServer<DockerCloudConfiguration>,
  private val tool: ContainerManagementTool?,
) : Configurable {
  override var displayName: String = server.name
    set(value) {
      field = value
      nameField.text = value
    }
  val nameField = JTextField(server.name, 30)
  val apiUrlField = JTextField(30)

  override fun createComponent(): JComponent = JPanel(GridLayout(2, 2, 5, 5)).apply {
    add(JLabel(DockerBundle.message("DockerNamedConnectionConfigurable.name")))
    add(nameField)
    add(JLabel(DockerBundle.message("DockerNamedConnectionConfigurable.api.url")))
    add(apiUrlField)
  }

  override fun reset() {
    nameField.text = displayName
    apiUrlField.text = tool?.defaultApiUrl ?: server.configuration.apiUrl
  }

  override fun apply() {
    server.name = nameField.text.trim()
    server.configuration.apiUrl = apiUrlField.text.trim()
  }
}
