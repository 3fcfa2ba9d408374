/*
 * Tests Docker connections against the local Docker engine: adding one through its dialog,
 * connecting an existing server, and failing against an address where no engine listens. Runtimes
 * come from the project's runtimes manager. The first two tests remove the server they add in a
 * finally block, so later tests see the same server list.
 */
package com.intellij.docker

import com.intellij.docker.utils.DockerUtils
import com.intellij.execution.services.ServiceViewManager
import com.intellij.remoteServer.configuration.RemoteServersManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.util.concurrent.ExecutionException

class ConnectionTest {
  private val manager = RemoteServersManager.getInstance()
  private val runtimes get() = DockerServerRuntimesManager.getInstance(project)

  @Test
  fun `add connection adds a connected server after OK and none after Cancel`() {
    val before = DockerUtils.getDockerServers()
    // onDialog must start before perform, because perform may not return until the dialog it opens
    // is closed.
    onDialog("Cancel")
    perform("Docker.AddDockerConnection", null)
    assertEquals(before, DockerUtils.getDockerServers())
    onDialog("OK")
    perform("Docker.AddDockerConnection", null)
    // The new server is whatever appears in the list after OK; single() fails if OK added none or
    // more than one.
    val server = (DockerUtils.getDockerServers() - before.toSet()).single()
    try {
      assertTrue(before.none { it.name == server.name })
      val runtime = runtimes.getOrCreateConnection(server).get()
      assertTrue(runtime.isConnected)
      // Asking twice for the same server must give the same future object, so a connection is
      // shared rather than made again.
      assertSame(runtimes.getOrCreateConnection(server), runtimes.getOrCreateConnection(server))
      waitFor("selected and expanded") { ServiceViewManager.getInstance(project).run { runtime in selected && runtime in expanded } }
    }
    finally {
      manager.removeServer(server)
    }
  }

  @Test
  fun `connect connects the server and is hidden afterwards`() {
    val server = manager.createServer(DockerCloudType.getInstance(), "connect-test").also(manager::addServer)
    container("connect-test")
    try {
      val runtime = runtimes.getServerRuntime(server)
      // Connect is visible while the server is not connected and hidden once it is, as the last
      // assertion checks.
      assertTrue(perform("Docker.Connect", runtime).isVisible)
      waitFor("connected") { runtime.isConnected && runtime in ServiceViewManager.getInstance(project).expanded }
      assertTrue(runtime.configuration.isConnected)
      assertTrue(runtime.containers.isNotEmpty())
      assertFalse(perform("Docker.Connect", runtime).isVisible)
    }
    finally {
      manager.removeServer(server)
      docker("rm", "-f", "connect-test")
    }
  }

  @Test
  fun `a connection to an engine that is not there fails with its message`() {
    val server = manager.createServer(DockerCloudType.getInstance(), "nowhere")
    // Nothing is expected to listen on port 1 of the loopback address, so the future fails and its
    // cause carries the refusal message.
    server.configuration.apiUrl = "tcp://127.0.0.1:1"
    val error = assertThrows(ExecutionException::class.java) { runtimes.getOrCreateConnection(server).get() }
    assertTrue(error.cause!!.message!!.contains("Connection refused"), error.cause!!.message)
  }
}
