/*
 * Pulls an image or a whole repository selected in the registry service view onto a chosen Docker
 * server, streaming progress into a terminal. update labels the action for repository or tag nodes
 * and hides it for any other registry node. actionPerformed resolves the registry configuration,
 * repository and optional tag, picks a server, then logs in and pulls inside a background
 * coroutine. The shared myEnable flag is cleared when a pull starts and set again when it ends
 * either way, so update keeps the action disabled until then.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.filterBlank
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.DockerRedirectToTerminal
import com.intellij.docker.ui.utils.createTerminal
import com.intellij.docker.ui.utils.showSelectDockerServerDialog
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.view.registry.node.DockerRegistryNodeBase
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.future.await

class DockerRegistryPullAction : DumbAwareAction(DockerBundle.messagePointer("action.Docker.RemoteServers.PullImage.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val target = ServiceViewActionUtils.getTarget(e, DockerRegistryNodeBase::class.java) ?: return
    when (target) {
      is DockerRepositoryNode -> {
        e.presentation.apply {
          text = DockerBundle.message("DockerRegistryServiceViewContributor.pull.repository.action")
          description = DockerBundle.message("DockerRegistryServiceViewContributor.pull.repository.action.description")
        }
      }
      is DockerRegistryTagNode -> {
        e.presentation.apply {
          text = DockerBundle.message("action.Docker.RemoteServers.PullImage.text")
          description = DockerBundle.message("action.Docker.RemoteServers.PullImage.description")
        }
      }
      else -> {
        e.presentation.isEnabledAndVisible = false
        return
      }
    }
    // Stays disabled while a pull is running or when no Docker server is configured.
    e.presentation.isEnabled = myEnable && DockerUtils.getDockerServers().isNotEmpty()
  }

  /**
   * Written by the pull coroutine and read by update on a background thread, hence volatile.
   */
  @Volatile
  var myEnable = true

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val tagNode = ServiceViewActionUtils.getTarget(e, DockerRegistryTagNode::class.java)
    val repositoryNode = ServiceViewActionUtils.getTarget(e, DockerRepositoryNode::class.java)
    // A repository node's data takes precedence; for a tag node the repository comes from the tag
    // itself.
    val registryConfiguration = (repositoryNode?.configuration ?: tagNode?.configuration) ?: return
    val repository = repositoryNode?.repository ?: tagNode?.tag?.repository ?: return
    val panel = tagNode?.panel ?: repositoryNode?.panel
    val addresses = repository.namespace.registry.addresses
    val namespace = repository.namespace.name
    val registry = repository.namespace.registry.addresses.registryAddress.address
    // A tag named latest gives RegistryTag:<address>:<namespace>:<repository>:latest, while a
    // repository node omits the tag part and uses the RegistryRepo prefix.
    val debugId = tagNode?.tag?.name?.let { tagName ->
      "RegistryTag:${addresses.registryAddress}:$namespace:$repository:$tagName"
    } ?: "RegistryRepo:${addresses.registryAddress}:$namespace:$repository"
    val servers = DockerUtils.getDockerServers()
    // With exactly one server no dialog is shown; cancelling the dialog ends the action before
    // myEnable is touched.
    val server = servers.singleOrNull() ?: showSelectDockerServerDialog(
      e.project,
      servers,
      DockerBundle.message("DockerRegistryServiceViewContributor.dialog.title"),
      DockerBundle.message("DockerRegistryServiceViewContributor.dialog.label"),
      DockerBundle.message("DockerRegistryServiceViewContributor.dialog.ok")
    ) ?: return
    // Cleared only once a server is chosen, so every later path must restore it.
    myEnable = false
    val pipe = DockerTerminalPipe.WithTty(DockerMainCoroutineScopeHolder.getInstance().scope).setShowCursor(false)
    val terminal = createTerminal(pipe, debugId, project)
    panel?.setLoggingHandler(terminal)
    val runtime = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server)
    // The message is printed only while the connection is still being established.
    if (!runtime.isDone) {
      pipe.printInfo(DockerBundle.message("DockerRegistryServiceViewContributor.connecting.message"))
    }
    // Only the presence of a tag matters here; its name does not appear in the task title.
    val taskName = tagNode?.tag?.name?.let {
      DockerBundle.message("DockerTargetPullImageStep.description")
    } ?: DockerBundle.message("DockerRegistryServiceViewContributor.pull.repository.task")
    DockerMainCoroutineScopeHolder.getInstance().launch {
      pipe.printInfo(DockerBundle.message("DockerRegistryServiceViewContributor.login.operation"))
      withBackgroundProgress(project, taskName) {
        runCatching {
          val serverRuntime = runtime.await()
          val docker = serverRuntime.agent.cliFacade.docker()
          // Logs in before pulling, passing an empty password when none is stored.
          docker.login(
            addresses.registryAddress.toString(),
            registryConfiguration.username,
            registryConfiguration.passwordSafe ?: ""
          )
          // The repository name is lowercased, and a null tag is passed when a whole repository is
          // pulled; the await keeps the pipe open until all output is written.
          DockerRedirectToTerminal(pipe.asTtySink()).redirectToTerminalLater(
            serverRuntime.agent.dockerClient.asyncPullImage(
              registry, namespace, repository.name.lowercase(), tagNode?.tag?.name
            )
          ).await()
          pipe.close()
          myEnable = true
        }.getOrElse { exception ->
          // Docker CLI warning printed on login, not an actual error
          val messagesToIgnore = listOf(
            "WARNING! Using --password via the CLI is insecure. Use --password-stdin."
          )
          // Splits the failure text into lines, drops blank lines and the known login warning, and
          // prints each remaining line as an error.
          exception.message?.split("\\r?\\n".toRegex())
            ?.filterBlank()
            ?.filterNot(messagesToIgnore::contains)
            ?.forEach { message -> pipe.printError(message) }
          // Closes the pipe and re-enables the action on failure too.
          pipe.close()
          myEnable = true
        }
      }
    }
  }

}
