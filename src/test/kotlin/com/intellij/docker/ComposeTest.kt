/*
 * Tests the Docker Compose deployment editor against real temporary Compose files, each defining
 * one service that runs busybox:local. Each test first resets an editor from a configuration on
 * the Swing event thread. It then waits until the editor has loaded the service names from the
 * files and runs its checks on that thread. The second test also expects the Compose-file check to
 * throw for a configuration with no file and for one whose file does not exist.
 */
package com.intellij.docker

import com.intellij.docker.deployment.ui.compose.DockerComposeDeploymentEditor
import com.intellij.docker.deploymentSource.checkComposeFile
import com.intellij.docker.utils.DockerUtils
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.nio.file.Files

class ComposeTest {
  private val dir = Files.createTempDirectory("compose")
  /**
   * Writes a Compose file with a single service into the temp directory and gives its path as
   * text.
   */
  private fun file(name: String, service: String) = dir.resolve(name).also { Files.writeString(it, "services:\n  $service:\n    image: busybox:local\n") }.toString()

  private fun edit(configuration: DockerDeploymentConfiguration, services: Set<String>, action: (DockerComposeDeploymentEditor) -> Unit) {
    lateinit var editor: DockerComposeDeploymentEditor
    edt {
      editor = DockerComposeDeploymentEditor(project, DockerUtils.getOrCreateDockerLocalServer())
      editor.resetFrom(configuration)
    }
    // Service names load asynchronously, so without this wait the editor could still hold an empty
    // or partial set when action runs; waitFor gives up after about 30 seconds.
    waitFor("services") { editor.services == services }
    edt { action(editor) }
  }

  @Test
  fun `the editor loads the services of the files and applies what it was reset from`() {
    val configuration = DockerDeploymentConfiguration(file("a.yml", "web"), listOf(file("b.yml", "db")), composeProjectName = "demo",
                                                      services = listOf("web"), isUpDetach = true, upTimeout = "10", profiles = mutableListOf("p"))
    // Applying the editor to a blank configuration must give back an equal one, so every field
    // that was reset comes back, while the service list offered also holds db from b.yml.
    edit(configuration, setOf("web", "db")) { editor ->
      assertEquals(configuration, DockerDeploymentConfiguration().also(editor::applyTo))
    }
  }

  @Test
  fun `checks and incompatible options give validation messages`() {
    // Each field breaks one rule, so validate gives one message per rule in the listed order;
    // detach and abort-on-container-exit each report a clash with the other.
    val configuration = DockerDeploymentConfiguration(file("c.yml", "web"), composeProjectName = "Bad Name", envFilePaths = listOf("/no.env"),
                                                      services = listOf("nosuch"), upTimeout = "-1", isUpDetach = true, isUpAbortOnContainerExit = true)
    edit(configuration, setOf("web")) { editor ->
      assertEquals(listOf(
        "Project name Bad Name must contain only lower-case letters, digits, dashes and underscores, and start with a letter or digit",
        "Environment file /no.env does not exist", "Service nosuch is not defined in the Compose files",
        "Timeout -1 must be a whole number of seconds, not negative", "--detach cannot be used with '--abort-on-container-exit'",
        "--abort-on-container-exit cannot be used with '--detach'"), editor.validate(configuration).map { it.message })
    }
    assertThrows(Exception::class.java) { checkComposeFile(project, DockerDeploymentConfiguration()) }
    assertThrows(Exception::class.java) { checkComposeFile(project, DockerDeploymentConfiguration("/no.yml")) }
  }
}
