/*
 * Tests the dialog that connects a container to a network. The helper creates a network with one
 * attached container, plus a running and a stopped container. It then types names one by one,
 * presses Connect, and collects the red error text after each rejected press. The dialog must
 * reject each bad name and finally return the running container's id.
 */
package com.intellij.docker

import com.intellij.docker.action.networks.showConnectNetworkDialogAndGetResult
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.awt.Color
import javax.swing.JLabel
import javax.swing.JTextField

class NetworkTest {
  /** Types each name into the dialog and presses OK; gives the messages shown and the id the dialog returns. */
  private fun connect(vararg names: String): Pair<List<String>, String?> {
    runCatching { docker("rm", "-f", "net-attached") }
    runCatching { docker("network", "rm", "test-net") }
    docker("network", "create", "test-net")
    val running = container("net-running")
    container("net-attached", "--network", "test-net")
    container("net-stopped")
    docker("stop", "-t", "0", "net-stopped")
    val runtime = localRuntime()
    val network = runtime.agent.api.inspectNetworkCmd().withNetworkId("test-net").exec()
    val messages = mutableListOf<String>()
    withDialog { dialog ->
      for (name in names) {
        edt { dialog.find<JTextField>().single().text = name }
        // Gives the dialog time to act on the typed name before Connect is pressed.
        Thread.sleep(300)
        dialog.press("Connect")
        // If the dialog is still showing, the press was rejected, so its red label text is
        // recorded with the HTML tags removed.
        edt { if (dialog.isShowing) messages += dialog.find<JLabel>().first { it.foreground == Color.RED }.text.replace(Regex("<[^>]+>"), "") }
      }
    }
    var result: String? = null
    // The thread started by withDialog above drives this dialog; the call returns the id once the
    // dialog closes.
    edt { result = showConnectNetworkDialogAndGetResult(project, runtime.context, network) }
    listOf("net-running", "net-attached", "net-stopped").forEach { docker("rm", "-f", it) }
    docker("network", "rm", "test-net")
    // Any id returned must be the running container's id.
    return messages to result?.also { assertEquals(running, it) }
  }

  @Test
  fun `the dialog checks the container in order and gives the id of the chosen one`() {
    val (messages, id) = connect("", "no-such", "net-stopped", "net-attached", "net-running")
    assertNotNull(id)
    assertEquals(listOf("Specify a container", "No such container", "The container is not running",
                        "Container net-attached is already connected to network test-net"), messages)
  }
}
