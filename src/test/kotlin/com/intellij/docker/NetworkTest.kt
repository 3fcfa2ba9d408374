package com.intellij.docker

import com.intellij.docker.TestSupport.docker
import com.intellij.docker.TestSupport.find
import com.intellij.docker.action.networks.showConnectNetworkDialogAndGetResult
import com.intellij.openapi.ui.DialogWrapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

class NetworkTest {
  /** Types each name into the dialog and presses OK; gives the messages shown and the id the dialog returns. */
  private fun connect(vararg names: String): Pair<List<String>, String?> {
    runCatching { docker("rm", "-f", "net-attached") }
    runCatching { docker("network", "rm", "test-net") }
    docker("network", "create", "test-net")
    val running = TestSupport.container("net-running")
    TestSupport.container("net-attached", "--network", "test-net")
    TestSupport.container("net-stopped")
    docker("stop", "-t", "0", "net-stopped")
    val runtime = TestSupport.localRuntime()
    val network = runtime.agent.api.inspectNetworkCmd().withNetworkId("test-net").exec()
    val messages = mutableListOf<String>()
    thread {
      val dialog = generateSequence { Thread.sleep(100); Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } ?: Unit }
        .filterIsInstance<JDialog>().first()
      for (name in names) {
        SwingUtilities.invokeAndWait { dialog.find<JTextField>().single().text = name }
        Thread.sleep(300)
        SwingUtilities.invokeAndWait { dialog.find<JButton>().first { it.text == "Connect" }.doClick() }
        SwingUtilities.invokeAndWait { if (dialog.isShowing) messages += dialog.find<JLabel>().first { it.foreground == java.awt.Color.RED }.text }
      }
    }
    var result: String? = null
    SwingUtilities.invokeAndWait { result = showConnectNetworkDialogAndGetResult(TestSupport.project, runtime.context, network) }
    listOf("net-running", "net-attached", "net-stopped").forEach { docker("rm", "-f", it) }
    docker("network", "rm", "test-net")
    return messages to result?.also { assertEquals(running, it) }
  }

  @Test
  fun `the dialog gives the id of the chosen running container`() {
    assertEquals(emptyList<String>(), connect("net-running").first)
  }

  @Test
  fun `the dialog checks the container in order`() {
    val (messages, _) = connect("", "no-such", "net-stopped", "net-attached", "net-running")
    assertEquals(listOf("Specify a container", "No such container", "The container is not running",
                        "Container net-attached is already connected to network test-net"), messages)
  }
}
