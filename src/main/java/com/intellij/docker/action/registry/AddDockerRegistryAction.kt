package com.intellij.docker.action.registry

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfigurable
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

class AddDockerRegistryAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // The Go to Action popup gets a different label than menus and toolbars.
    if (e.place == "GoToAction") e.presentation.setText(DockerBundle.message("action.Docker.AddDockerRegistry.text"))
    else e.presentation.setText(DockerBundle.message("AddDockerRegistryAction.title"))
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Only presentation text is set here, so the update runs on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val registry = DockerRegistryConfiguration().withName(DockerBundle.message("action.Docker.AddDockerRegistry.text"))
    val configurable = DockerRegistryConfigurable(registry, null, true)
    // The registry is registered only if the dialog reports it was accepted; cancelling discards
    // the new configuration. The callback runs before the dialog shows and replaces the default
    // name with a unique one.
    if (ShowSettingsUtil.getInstance().editConfigurable(e.project, configurable, {
        configurable.setDisplayName(DockerRegistryManager.generateUniqueRegistryName())
        configurable.updateName()
      })) {
      val dockerRegistryManager = DockerRegistryManager.getInstance()
      val registries = HashSet<DockerRegistryConfiguration>(dockerRegistryManager.registries)
      // Adding only when the registry is absent keeps a second add of an equal configuration from
      // creating a duplicate entry; the set copy makes this check a hash lookup.
      if (!registries.contains(registry)) {
        dockerRegistryManager.addRegistry(registry)
      }
    }
  }
}
