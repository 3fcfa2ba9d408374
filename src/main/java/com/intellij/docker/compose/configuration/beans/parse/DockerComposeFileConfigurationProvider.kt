/*
 * Lists service names by running "config --services" over the given compose files. Each output
 * line is one name; blank lines are dropped and duplicates merge in the set. CLI failures
 * propagate to the caller. One shared instance serves all callers.
 */
package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.compose.cli.DockerComposeCliUtil

class DockerComposeFileConfigurationProvider {
  suspend fun retrieveServiceNames(configuration: DockerCloudConfiguration, files: List<String>): Set<String> =
    DockerComposeCliUtil.run(configuration, files, "config", "--services").lines().filter { it.isNotBlank() }.toSet()

  companion object {
    private val instance = DockerComposeFileConfigurationProvider()
    @JvmStatic fun getInstance() = instance
  }
}
