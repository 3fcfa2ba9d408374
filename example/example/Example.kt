// Plays the IDE for the plug-in: loads plugin.xml, opens a project and runs one command a line from standard input.
package example

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.action.networks.showConnectNetworkDialogAndGetResult
import com.intellij.docker.deployment.ui.compose.DockerComposeDeploymentEditor
import com.intellij.docker.ijent.openProjectUnderModalProgress
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.setManySourceFiles
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import kotlinx.coroutines.runBlocking
import java.io.File
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * A single project object is shared by every command; each lookup, action context and dialog below
 * receives this same instance.
 */
val project = Project("example", File("").absolutePath)

/**
 * Reuses or opens the connection to the local Docker server and blocks on join until it completes,
 * then refreshes synchronously so containers and images are current before callers read them. A
 * failed connection rethrows from join, and the runCatching in main reports it.
 */
fun localRuntime(): DockerServerRuntime =
  DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(DockerUtils.getOrCreateDockerLocalServer()).join()
    .also { runBlocking { it.refresh() } }

fun target(spec: String): Any? {
  // The spec is "kind:name", split once so later colons stay in the name: "image:redis:7" gives
  // kind "image" and name "redis:7". A spec without a colon has no second element, so the
  // destructuring throws and main prints the error.
  val (kind, name) = spec.split(":", limit = 2)
  // Container names are compared with a leading slash added, so "container:web" matches a
  // container listed as "/web".
  return when (kind) {
    "server" -> DockerUtils.getDockerServers().firstOrNull { it.name == name }?.let { DockerServerRuntimesManager.getInstance(project).getServerRuntime(it) }
    "container" -> localRuntime().containers.values.firstOrNull { it.containerName == "/$name" }
    "image" -> localRuntime().images[name]
    else -> DockerRegistryManager.getInstance().registries.firstNotNullOfOrNull { registry ->
      val provider = DockerRegistryProvider.getProvider(registry)
      // A failed refresh is only printed, and the registry's current nodes are still searched.
      // firstNotNullOfOrNull stops at the first registry that yields a match.
      runCatching { runBlocking { provider.refresh(registry) } }.onFailure { println("registry ${registry.name}: ${it.message}") }
      val repositories = provider.getRepositoryNodes(registry)
      // "repository" compares "address/repository". Any other unknown kind compares each tag's
      // string form, prefixed by the registry address, against the name.
      if (kind == "repository") repositories.firstOrNull { "${registry.address}/${it.repository}" == name }
      else repositories.flatMap { it.tags }.firstOrNull { "${registry.address}/$it" == name }
    }
  }
}

/**
 * Runs one action the way the platform would: update first, then actionPerformed only when the
 * presentation ends up both enabled and visible.
 */
fun action(id: String, targetSpec: String?, place: String) {
  val action = ActionManager.getInstance().getAction(id) ?: return println("no action $id")
  // A target that was given but cannot be resolved aborts the command. When no target is given,
  // the selected item stays null.
  val target = targetSpec?.let { target(it) ?: return println("no target $it") }
  // Only the project and selected-item keys answer; every other data key yields null.
  val context = DataContext { key -> if (key == DataContext.PROJECT) project else if (key == ServiceViewActionUtils.SELECTED_ITEM) target else null }
  val event = AnActionEvent(context, place, Presentation(action.templatePresentation.text))
  // invokeAndWait holds the input loop until the action's EDT part finishes. Work the action
  // launches asynchronously may still be running when the next line is read.
  SwingUtilities.invokeAndWait {
    action.update(event)
    println("${event.presentation.text}: enabled=${event.presentation.isEnabled} visible=${event.presentation.isVisible}")
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
  }
}

/**
 * Resolves the files against the project base, loads them into a fresh configuration and edits it
 * in a modal compose dialog.
 */
fun compose(files: List<String>) {
  val configuration = DockerDeploymentConfiguration()
  setManySourceFiles(project, configuration, files.map(::File))
  SwingUtilities.invokeAndWait {
    val editor = DockerComposeDeploymentEditor(project, DockerUtils.getOrCreateDockerLocalServer())
    editor.resetFrom(configuration)
    val dialog = object : DialogWrapper(project) {
      init {
        title = "Docker Compose"
        init()
      }

      override fun createCenterPanel() = JScrollPane(editor.component)
      // Each validation pass writes the editor state into the same configuration object, then
      // returns its first problem, or null when there is none. The configuration printed on OK
      // therefore holds the last applied state.
      override fun doValidate() = configuration.also(editor::applyTo).let { editor.validate(it).firstOrNull() }
    }
    if (dialog.showAndGet()) println(configuration) else println("cancelled")
  }
}

/**
 * Reads commands until end of input, where readLine returns null and the sequence stops.
 */
fun main() {
  ApplicationManager.getApplication().loadPlugin()
  println("ready")
  for (line in generateSequence(::readLine)) {
    // Splitting on whitespace and dropping empty words turns a blank line into an empty list,
    // which falls into the null branch and does nothing.
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Any exception, including a missing argument word, is printed and the loop moves on to the
    // next line.
    runCatching {
      when (words.firstOrNull()) {
        null -> {}
        "action" -> action(words[1], words.drop(2).firstOrNull { !it.startsWith("@") }, words.firstOrNull { it.startsWith("@") }?.drop(1) ?: "ServicesView")
        "connect-network" -> localRuntime().let { runtime ->
          val network = runtime.agent.api.inspectNetworkCmd().withNetworkId(words[1]).exec()
          // The network is inspected through the local runtime's API by the given id, and the
          // dialog runs on the EDT; its result is printed as is.
          SwingUtilities.invokeAndWait { println("chosen: " + showConnectNetworkDialogAndGetResult(project, runtime.context, network)) }
        }
        "compose" -> compose(words.drop(1))
        "open-project" -> localRuntime().containers.values.first { it.containerName == "/" + words[1] }.agentContainer
          .openProjectUnderModalProgress(words[2], DockerUtils.getOrCreateDockerLocalServer())
        else -> println("commands: action <id> [<target>] [@<place>], connect-network <network>, compose <file>..., open-project <container> <path>")
      }
    }.onFailure { println("error: $it") }
  }
}
