/*
 * Tests eel access to Docker containers. It runs a process in a container and reads the
 * container's files and a host mount through the NIO bridge under /docker- plus the first 12
 * characters of the id. It also opens a project on a container directory and finds a container
 * from such a path. Containers are created by name, and all of them are removed after the class.
 */
package com.intellij.docker

import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.getContainerByPath
import com.intellij.docker.ijent.openProjectUnderModalProgress
import com.intellij.docker.utils.DockerUtils
import com.intellij.ide.impl.ProjectUtil
import com.intellij.platform.eel.provider.EelInitialization
import com.intellij.platform.eel.provider.EelNioBridgeService
import com.intellij.platform.eel.provider.utils.awaitProcessResult
import com.intellij.platform.eel.provider.utils.stdoutString
import com.intellij.platform.eel.spawnProcess
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.nio.file.Files
import java.nio.file.Path

class EelTest {
  private val server get() = DockerUtils.getOrCreateDockerLocalServer()

  @Test
  fun `processes run in the container and its files are read under the eel root, mounts from the host`() = runBlocking {
    val host = Files.createTempDirectory("mount").also { Files.writeString(it.resolve("hello.txt"), "from host") }
    val id = container("eel-test", "-v", "$host:/mnt/host")
    // The container is stopped before eel is initialized, and the assertions below still expect
    // the process and file reads to succeed.
    docker("stop", "-t", "0", "eel-test")
    // Registers the container's root under its short id, so the bridge can map paths below that
    // root.
    EelInitialization.runEelInitialization("/docker-${id.take(12)}")
    val api = DockerEelDescriptor(id).toEelApi()
    assertTrue(api.exec.spawnProcess("id").eelIt().awaitProcessResult().stdoutString.startsWith("uid=0(root)"))
    val bridge = EelNioBridgeService.getInstance()
    assertTrue(Files.readString(bridge.toNioPath(Path.of("/docker-${id.take(12)}/etc/passwd"))).startsWith("root:x:0:0"))
    assertEquals("from host", Files.readString(bridge.toNioPath(Path.of("/docker-${id.take(12)}/mnt/host/hello.txt"))))
    // A root that names no container must leave no entry in the bridge.
    EelInitialization.runEelInitialization("/not-docker")
    assertNull(bridge.findEntry("/not-docker"))
  }

  @Test
  fun `open project opens the container directory`() {
    container("eel-project", "-v", "${Files.createTempDirectory("project").also { Files.createFile(it.resolve("build.txt")) }}:/work")
    val container = containerRuntime("eel-project").agentContainer
    container.openProjectUnderModalProgress("/work", server)
    // The last opened project should list only build.txt, the file made in the host folder that is
    // mounted at /work.
    assertEquals(listOf("build.txt"), ProjectUtil.openProjects.last().second)
  }

  @Test
  fun `a path matches one container by id or devcontainer id`() = runBlocking {
    // Both dev containers share one devcontainer id, so a path naming that id matches two
    // containers and gives null. A path with a real short id gives its single container, and
    // /docker-zz matches none.
    val labels = arrayOf("--label", "devcontainer.local_folder=/src", "--label", "devcontainer.id=dupdev")
    container("dev-1", *labels)
    container("dev-2", *labels)
    val id = container("plain")
    assertEquals(id, getContainerByPath("/docker-${id.take(12)}", server)?.containerId)
    assertNull(getContainerByPath("/docker-zz", server))
    assertNull(getContainerByPath("/docker-dupdev", server))
  }

  companion object {
    @JvmStatic @AfterAll
    fun cleanUp() = listOf("eel-test", "eel-project", "dev-1", "dev-2", "plain").forEach { docker("rm", "-f", it) }
  }
}
