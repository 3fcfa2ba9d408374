/*
 * Provides helpers shared by the tests. They load the plugin through a project on first use, run
 * commands and Docker, and create busybox containers. They also get runtimes, perform actions on a
 * chosen target, and drive Swing dialogs from a background thread. The dialog helpers poll for a
 * showing dialog and press its buttons on the event thread, so they must be started before the
 * action that opens the dialog.
 */
package com.intellij.docker

import com.intellij.docker.utils.DockerUtils
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.*
import javax.swing.*
import kotlin.concurrent.thread

val project = Project("test", System.getProperty("java.io.tmpdir")).also { ApplicationManager.getApplication().loadPlugin() }

fun run(vararg command: String): String {
  val process = ProcessBuilder(*command).redirectErrorStream(true).start()
  // Standard output and errors are merged, and a non-zero exit throws with that output as the
  // message.
  return process.inputStream.readBytes().decodeToString().trim().also { check(process.waitFor() == 0) { it } }
}

fun docker(vararg args: String): String = run("docker", *args)

fun container(name: String, vararg options: String): String {
  runCatching { docker("rm", "-f", name) }
  // Containers get no network unless the caller passes one, so --network is never given twice.
  val network = if ("--network" in options) emptyArray() else arrayOf("--network", "none")
  // Gives the new container's id, which docker run -d prints.
  return docker("run", "-d", "--name", name, *network, *options, "busybox:local", "sleep", "1000")
}

/**
 * Refreshes before returning, so the containers and images match the engine at that moment.
 */
fun localRuntime() = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(DockerUtils.getOrCreateDockerLocalServer()).get()
  .also { kotlinx.coroutines.runBlocking { it.refresh() } }

/**
 * Docker reports container names with a leading slash.
 */
fun containerRuntime(name: String) = localRuntime().containers.values.first { it.containerName == "/$name" }

/** Updates the action with the target selected, then performs it if it is enabled; gives the presentation. */
fun perform(id: String, target: Any?, place: String = "ServicesView"): Presentation {
  val action = ActionManager.getInstance().getAction(id)!!
  val event = AnActionEvent({ if (it == DataContext.PROJECT) project else if (it == ServiceViewActionUtils.SELECTED_ITEM) target else null },
                            place, Presentation())
  edt {
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
  }
  return event.presentation
}

fun edt(action: () -> Unit) = SwingUtilities.invokeAndWait(action)

fun withDialog(interact: (JDialog) -> Unit) = thread {
  var dialog: JDialog? = null
  // Polls every 50 ms with no time limit until some dialog is showing.
  while (dialog == null) dialog = Thread.sleep(50).let { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }
  interact(dialog)
}

fun JDialog.press(button: String) = edt { find<AbstractButton>().first { it.text == button }.doClick() }

fun onDialog(button: String, fill: (JDialog) -> Unit = {}) = withDialog { edt { fill(it) }; it.press(button) }

fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

inline fun <reified T> Container.find(): List<T> = all().filterIsInstance<T>()

fun waitFor(what: String, condition: () -> Boolean) {
  // Tries 300 times, 100 ms apart, which is about 30 seconds before failing.
  repeat(300) { if (condition()) return; Thread.sleep(100) }
  error("timed out waiting for $what")
}
