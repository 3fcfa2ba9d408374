/*
 * Validation checks for a compose deployment configuration. Each check throws
 * ComposeConfigurationException with a localized message at the first problem it finds.
 * toValidationInfo turns a caught throwable into dialog validation info. The single source-type
 * instance reads and writes the force-build flag.
 */
package com.intellij.docker.deploymentSource

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.resolvePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import java.nio.file.Files

class DockerComposeDeploymentSourceType private constructor() {
  fun isForceBuild(configuration: DockerDeploymentConfiguration): Boolean = configuration.isUpForceBuild
  fun applyForceBuild(configuration: DockerDeploymentConfiguration, forceBuild: Boolean) {
    configuration.isUpForceBuild = forceBuild
  }

  companion object {
    private val instance = DockerComposeDeploymentSourceType()
    @JvmStatic fun getInstance() = instance
  }
}

class ComposeConfigurationException(message: String) : Exception(message)

/**
 * Never returns; the Nothing type lets callers use it inside expressions.
 */
private fun fail(key: String, vararg params: Any): Nothing = throw ComposeConfigurationException(DockerBundle.message(key, *params))

/**
 * Relative paths are resolved against the project base. The first path that is not a regular file
 * is returned, so a directory also counts as missing. Callers drop blank paths first, because
 * resolvePath gives null for them and the !! would throw.
 */
private fun firstMissingFile(project: Project, paths: List<String>): String? = paths.firstOrNull { !Files.isRegularFile(resolvePath(project, it)!!) }

fun checkComposeFile(project: Project, configuration: DockerDeploymentConfiguration) {
  // The primary file comes first, followed by the secondaries. Nulls and blanks are dropped, and
  // an empty result is an error.
  val files = (listOf(configuration.sourceFilePath) + configuration.secondarySourceFiles).filterNotNull().filter { it.isNotBlank() }
  if (files.isEmpty()) fail("DockerComposeDeploymentSource.no.compose.file")
  firstMissingFile(project, files)?.let { fail("DockerComposeDeploymentSource.missing.file", it) }
}

fun checkEnvFiles(project: Project, configuration: DockerDeploymentConfiguration) {
  // Env files are optional: an empty or all-blank list passes.
  firstMissingFile(project, configuration.envFilePaths.filter { it.isNotBlank() })?.let { fail("DockerComposeDeploymentSource.missing.env.file", it) }
}

private val projectNameRegex = Regex("[a-z0-9][a-z0-9_-]*")

fun checkProjectName(configuration: DockerDeploymentConfiguration) {
  val name = configuration.composeProjectName
  // An empty name passes. Otherwise the whole name must start with a lowercase letter or digit and
  // continue with those, "_" or "-": "my_app-1" passes, while "My-App" and "-app" fail.
  if (name.isNotEmpty() && !projectNameRegex.matches(name)) fail("DockerComposeDeploymentSource.invalid.project.name", name)
}

fun checkTimeout(configuration: DockerDeploymentConfiguration) {
  val timeout = configuration.upTimeout
  // A blank timeout passes. Otherwise the trimmed text must be a non-negative integer: " 30 "
  // passes, while "-5" fails and "abc" fails because it maps to -1.
  if (timeout.isNotBlank() && (timeout.trim().toIntOrNull() ?: -1) < 0) fail("DockerComposeDeploymentSource.invalid.timeout", timeout)
}

/**
 * A null throwable gives null; a throwable without a message uses its toString.
 */
fun Throwable?.toValidationInfo(): ValidationInfo? = this?.let { ValidationInfo(it.message ?: it.toString()) }
