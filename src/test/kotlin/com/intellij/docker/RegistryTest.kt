package com.intellij.docker

import com.intellij.docker.action.registry.DockerRegistryPullAction
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.docker.view.registry.node.DockerRegistryNodeBase
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import javax.swing.JComboBox
import javax.swing.JTextField

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class RegistryTest {
  private val manager get() = DockerRegistryManager.getInstance()
  private val servers get() = RemoteServersManager.getInstance()
  /**
   * Throws until the first test has added a registry with this address.
   */
  private val registry get() = manager.registries.first { it.address == "127.0.0.1:5000" }
  private val pullAction get() = ActionManager.getInstance().getAction("Docker.RemoteServers.PullImage") as DockerRegistryPullAction

  @Test @Order(1)
  fun `add registry adds it under a unique name after OK only`() {
    // A registry named Docker Registry already exists, so the one added through the dialog must
    // get the name Docker Registry (2).
    manager.addRegistry(DockerRegistryConfiguration().withName("Docker Registry"))
    onDialog("Cancel")
    perform("Docker.AddDockerRegistry", null)
    // Cancel must leave only the registry that was added directly.
    assertEquals(1, manager.registries.size)
    onDialog("OK") { dialog ->
      val (_, address, user, password) = dialog.find<JTextField>()
      address.text = "127.0.0.1:5000"; user.text = "tester"; password.text = "secret"
    }
    perform("Docker.AddDockerRegistry", null)
    assertEquals("Docker Registry (2)", registry.name)
    assertEquals(2, manager.registries.size)
  }

  @Test @Order(2)
  fun `push image sends it to the registry, which then lists it`() {
    onDialog("OK") { it.find<JComboBox<*>>().single().selectedItem = registry }
    perform("Docker.PushImage", localRuntime().images["busybox:local"])
    waitFor("pushed tag") { DockerRegistryProvider.getProvider(registry).getRepositoryNodes(registry).any { it.toString() == "busybox" } }
  }

  private fun pull(target: DockerRegistryNodeBase): String {
    perform("Docker.RemoteServers.PullImage", target)
    // pullAction.myEnable is taken as the sign that the pull has finished; the output is then read
    // from the handler given to the node's panel.
    waitFor("pull") { pullAction.myEnable }
    return target.panel.handler!!.text
  }

  @Test @Order(3)
  fun `pull from a tag logs in and pulls it, a wrong password or a dead server gives error lines`() {
    runBlocking { DockerRegistryProvider.getProvider(registry).refresh(registry) }
    val tag = DockerRegistryProvider.getProvider(registry).getRepositoryNodes(registry).first { it.toString() == "busybox" }.tags.first()
    // Removes any local copy first, so the inspect below proves the pull made it; runCatching
    // ignores the error when there is no copy.
    runCatching { docker("rmi", "127.0.0.1:5000/busybox:local") }
    pull(tag)
    docker("image", "inspect", "127.0.0.1:5000/busybox:local")
    // With a wrong password the pull output must contain an Error line with 401 Unauthorized and
    // no WARNING! text.
    registry.passwordSafe = "wrong"
    val output = pull(tag)
    assertTrue(output.contains("Error: ") && output.contains("401 Unauthorized"), output)
    assertFalse(output.contains("WARNING!"), output)
    // Nothing listens on port 1, so choosing this server in the Pull dialog makes the pull fail
    // with a connect error; the server is removed afterwards.
    val dead = servers.createServer(DockerCloudType.getInstance(), "dead").apply { configuration.apiUrl = "tcp://127.0.0.1:1" }
    servers.addServer(dead)
    onDialog("Pull") { it.find<JComboBox<*>>().single().selectedItem = dead }
    try { assertTrue(pull(tag).contains("Connect to http://127.0.0.1:1 failed")) } finally { servers.removeServer(dead) }
  }

  @Test @Order(4)
  fun `push dialog offers a pulled image's repository without its registry address`() {
    var repository = ""
    // Reads the suggested repository from the first text field, then cancels so nothing is pushed.
    onDialog("Cancel") { repository = it.find<JTextField>().first().text }
    perform("Docker.PushImage", localRuntime().images["127.0.0.1:5000/busybox:local"])
    waitFor("push dialog") { repository.isNotEmpty() }
    assertEquals("busybox", repository)
    docker("rmi", "127.0.0.1:5000/busybox:local")
  }
}
