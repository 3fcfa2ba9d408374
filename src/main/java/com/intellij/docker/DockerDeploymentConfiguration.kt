/*
 * Holds a compose deployment's settings in one mutable data class. It also resolves compose file
 * paths against the project base, so that the primary and secondary source files are stored as
 * resolved path strings in their given order.
 */
package com.intellij.docker

import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

enum class DockerComposeRemoveImagesOnDown { NONE, ALL, LOCAL }

data class DockerDeploymentConfiguration(
  var sourceFilePath: String? = null,
  var secondarySourceFiles: List<String> = emptyList(),
  var composeProjectName: String = "",
  var profiles: MutableList<String> = mutableListOf(),
  var envVars: MutableList<DockerEnvVarImpl> = mutableListOf(),
  var envFilePaths: List<String> = emptyList(),
  var services: List<String> = emptyList(),
  var isEnableCompatibilityMode: Boolean = false,
  var removeOrphansOnComposeDown: Boolean = false,
  var isRemoveVolumesOnComposeDown: Boolean = false,
  var removeImagesOnComposeDown: DockerComposeRemoveImagesOnDown = DockerComposeRemoveImagesOnDown.NONE,
  var upTimeout: String = "",
  var upExitCodeFromService: String = "",
  var upScaledServices: Map<String, Int> = emptyMap(),
  var isUpAlwaysRecreate: Boolean = false,
  var isUpRenewAnonVolumes: Boolean = false,
  var isUpRemoveOrphans: Boolean = false,
  var isNoLogPrefix: Boolean = false,
  var isUpNoStart: Boolean = false,
  var isUpNoDeps: Boolean = false,
  var isUpDetach: Boolean = false,
  var isUpAttachDependencies: Boolean = false,
  var isUpForceRecreate: Boolean = false,
  var isUpNoRecreate: Boolean = false,
  var isUpNoBuild: Boolean = false,
  var isUpForceBuild: Boolean = false,
  var isUpAbortOnContainerExit: Boolean = false,
)

/**
 * Returns null for a null or blank path and keeps absolute paths as given. With base "/work", the
 * path "compose.yml" becomes "/work/compose.yml"; a project without a base path gets the relative
 * path back unchanged.
 */
fun resolvePath(project: Project, path: String?): Path? {
  if (path.isNullOrBlank()) return null
  val file = Path.of(path)
  return if (file.isAbsolute || project.basePath == null) file else Path.of(project.basePath, path)
}

/**
 * The first path becomes the primary file and the rest, in order, become the secondary files. An
 * empty list sets the primary to null and the secondaries to empty. resolvePath returns null only
 * for blank paths, and the !! turns that into an exception.
 */
fun setManySourceFiles(project: Project, configuration: DockerDeploymentConfiguration, files: List<File>) {
  val paths = files.map { file -> resolvePath(project, file.path)!!.toString() }
  configuration.sourceFilePath = paths.firstOrNull()
  configuration.secondarySourceFiles = paths.drop(1)
}
