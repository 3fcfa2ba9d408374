/*
 * Runs docker compose commands for a Docker configuration. It chooses either "docker --host <url>
 * compose" or the standalone docker-compose, and caches that choice per API URL.
 */
package com.intellij.docker.compose.cli

import com.intellij.docker.DockerCloudConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.ConcurrentHashMap

object DockerComposeCliUtil {
  private val v2 = ConcurrentHashMap<String, Boolean>()

  /**
   * The "docker compose version" probe runs once per API URL, and the result is kept for the life
   * of the process. A process that cannot start counts as false.
   */
  fun isUseComposeV2(configuration: DockerCloudConfiguration): Boolean = v2.computeIfAbsent(configuration.apiUrl) {
    runCatching { ProcessBuilder("docker", "compose", "version").redirectErrorStream(true).start().waitFor() == 0 }.getOrDefault(false)
  }

  fun composeCommand(configuration: DockerCloudConfiguration): List<String> =
    if (isUseComposeV2(configuration)) listOf("docker", "--host", configuration.apiUrl, "compose") else listOf("docker-compose")

  suspend fun run(configuration: DockerCloudConfiguration, files: List<String>, vararg args: String): String = runInterruptible(Dispatchers.IO) {
    // Each file becomes its own -f option in order: ["a.yml", "b.yml"] gives "-f a.yml -f b.yml".
    val command = composeCommand(configuration) + files.flatMap { listOf("-f", it) } + args
    // DOCKER_HOST is also set, so the standalone binary targets the same daemon.
    val process = ProcessBuilder(command).apply { environment()["DOCKER_HOST"] = configuration.apiUrl }.start()
    val error = StringBuilder()
    // stderr is drained on its own thread while stdout is read here, so neither pipe fills and
    // stalls the process. The join makes the error text complete before it is used.
    val reader = Thread { error.append(process.errorStream.readBytes().decodeToString()) }.apply { start() }
    val output = process.inputStream.readBytes().decodeToString()
    reader.join()
    // A nonzero exit throws with the trimmed stderr as its message.
    if (process.waitFor() != 0) throw IllegalStateException(error.toString().trim())
    output
  }
}
