package com.intellij.docker

import com.intellij.docker.utils.DockerUtils
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.Container
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

object TestSupport {
  val project = Project("test", System.getProperty("java.io.tmpdir")).also { ApplicationManager.getApplication().loadPlugin() }

  fun docker(vararg args: String): String = run("docker", *args)

  fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    return process.inputStream.readBytes().decodeToString().trim().also { check(process.waitFor() == 0) { it } }
  }

  fun container(name: String, vararg options: String): String {
    runCatching { docker("rm", "-f", name) }
    val network = if ("--network" in options) emptyArray() else arrayOf("--network", "none")
    return docker("run", "-d", "--name", name, *network, *options, "busybox:local", "sleep", "1000")
  }

  fun localRuntime() = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(DockerUtils.getOrCreateDockerLocalServer()).get()
    .also { kotlinx.coroutines.runBlocking { it.refresh() } }

  /** Updates the action with the target selected, then performs it if it is enabled; gives the presentation. */
  fun perform(id: String, target: Any?, place: String = "ServicesView"): Presentation {
    val action = ActionManager.getInstance().getAction(id)!!
    val context = DataContext { if (it == DataContext.PROJECT) project else if (it == ServiceViewActionUtils.SELECTED_ITEM) target else null }
    val event = AnActionEvent(context, place, Presentation())
    SwingUtilities.invokeAndWait {
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    }
    return event.presentation
  }

  /** Once a dialog shows, lets [fill] work on it and then presses the button with [button]'s text, on the event thread. */
  fun onDialog(button: String, fill: (JDialog) -> Unit = {}) = thread {
    var dialog: JDialog? = null
    while (dialog == null) dialog = Thread.sleep(50).let { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }
    SwingUtilities.invokeAndWait {
      fill(dialog!!)
      dialog!!.find<AbstractButton>().first { it.text == button }.doClick()
    }
  }

  fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  inline fun <reified T> Container.find(): List<T> = all().filterIsInstance<T>()

  fun waitFor(what: String, condition: () -> Boolean) {
    repeat(300) { if (condition()) return; Thread.sleep(100) }
    error("timed out waiting for $what")
  }
}
