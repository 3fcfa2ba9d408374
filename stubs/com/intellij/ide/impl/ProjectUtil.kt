// Stand-in for the IDE platform: opens a project in a window that lists its files.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.provider.EelNioBridgeService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.io.path.isDirectory
import kotlin.io.path.name

class OpenProjectTask(val forceOpenInNewFrame: Boolean, val createIfMissing: Boolean) {
  class Builder {
    var forceOpenInNewFrame = false
    var createIfMissing = false
  }
}

fun OpenProjectTask(init: OpenProjectTask.Builder.() -> Unit): OpenProjectTask =
  OpenProjectTask.Builder().apply(init).let { OpenProjectTask(it.forceOpenInNewFrame, it.createIfMissing) }

object ProjectUtil {
  val openProjects = mutableListOf<Pair<Project, List<String>>>()

  /**
   * Unlike the platform, which opens the project in an IDE frame, this ignores task and only lists
   * the directory's top-level entries in a plain window.
   */
  suspend fun openOrImportAsync(path: Path, task: OpenProjectTask): Project? {
    val dir = EelNioBridgeService.getInstance().toNioPath(path)
    val files = withContext(Dispatchers.IO) {
      Files.list(dir).use { stream -> stream.map { if (it.isDirectory()) it.name + "/" else it.name }.sorted().toList() }
    }
    val project = Project(path.name, path.toString())
    openProjects += project to files
    println("Opened project $path: ${files.joinToString(" ")}")
    SwingUtilities.invokeLater {
      JFrame("Project ${project.name} [$path]").apply {
        add(JScrollPane(JList(files.toTypedArray())))
        setSize(400, 300)
        isVisible = true
      }
    }
    return project
  }
}
