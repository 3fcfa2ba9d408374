/*
 * Edits one registry's name, address, username and password through four labeled text fields, and
 * asks which registry, repository and tag an image is pushed to. The configurable keeps its own
 * copy of the name. reset copies the registry's values into the fields, and apply trims them and
 * writes them back. The display name therefore follows the last applied or set name, not the field
 * text. The push dialog returns null when cancelled.
 */
package com.intellij.docker.registry

import com.github.dockerjava.core.NameParser
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.labeledRows
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPasswordField
import javax.swing.JTextField

class DockerRegistryConfigurable(private val registry: DockerRegistryConfiguration, private val project: Project?, private val isNew: Boolean) :
  Configurable {
  /**
   * Local copy of the name that displayName reads, so the title changes only after apply or
   * setDisplayName, never while typing.
   */
  private var name = registry.name
  val nameField = JTextField(30)
  val addressField = JTextField(30)
  val usernameField = JTextField(30)
  val passwordField = JPasswordField(30)

  override val displayName: String get() = name
  fun setDisplayName(name: String) { this.name = name }
  fun updateName() { nameField.text = name }

  override fun createComponent(): JComponent = labeledRows(
    "DockerRegistryConfigurable.name" to nameField, "DockerRegistryConfigurable.address" to addressField,
    "DockerRegistryConfigurable.username" to usernameField, "DockerRegistryConfigurable.password" to passwordField)

  override fun reset() {
    updateName()
    addressField.text = registry.address
    usernameField.text = registry.username
    // A null stored password shows as an empty field.
    passwordField.text = registry.passwordSafe ?: ""
  }

  override fun apply() {
    name = nameField.text.trim()
    registry.name = name
    registry.address = addressField.text.trim()
    registry.username = usernameField.text.trim()
    // Unlike the other fields, the password is not trimmed, so surrounding spaces stay part of it.
    registry.passwordSafe = String(passwordField.password)
  }
}

class PushImageModel(val registry: DockerRegistryConfiguration?, val repository: String, val tag: String)

fun showPushImageDialog(imageName: String, project: Project): PushImageModel? {
  val registryCombo = JComboBox(DockerRegistryManager.getInstance().registries.toTypedArray())
  /**
   * The repository field gets the reposName that NameParser resolves from the text before the last
   * colon.
   */
  val repositoryField = JTextField(NameParser.resolveRepositoryName(imageName.substringBeforeLast(':')).reposName, 30)
  /**
   * The tag is the text after the last colon, e.g. app:1.2 gives 1.2, while app with no colon
   * gives latest.
   */
  val tagField = JTextField(imageName.substringAfterLast(':', "latest"), 30)
  val dialog = object : DialogWrapper(project) {
    init {
      title = DockerBundle.message("PushImageDialog.title", imageName)
      init()
    }

    override fun createCenterPanel() = labeledRows(
      "PushImageDialog.registry" to registryCombo, "PushImageDialog.repository" to repositoryField, "PushImageDialog.tag" to tagField)
  }
  /**
   * Cancel yields null. With no registries the combo's selection is null too, which the model's
   * nullable registry allows.
   */
  if (!dialog.showAndGet()) return null
  return PushImageModel(registryCombo.selectedItem as DockerRegistryConfiguration?, repositoryField.text.trim(), tagField.text.trim())
}
