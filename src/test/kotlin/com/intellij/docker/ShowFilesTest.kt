/*
 * Tests the Show Files action on containers. It must open one tab with a file tree of the
 * container, reuse that tab when run again, and be disabled on a stopped container. One test turns
 * on eel-based reading through a system property.
 */
package com.intellij.docker

import com.intellij.docker.ui.fileTree.FileSystemTree
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*

class ShowFilesTest {
  private fun showFiles(name: String): FileSystemTree {
    val runtime = containerRuntime(name)
    perform("Docker.ShowFiles", runtime)
    waitFor("files tab") { runtime.tabManager.tabs.singleOrNull()?.content?.component?.find<FileSystemTree>()?.isNotEmpty() == true }
    // A second run must reuse the tab; the pause gives a wrongly added tab time to appear before
    // the tabs are counted.
    perform("Docker.ShowFiles", runtime)
    Thread.sleep(500)
    assertEquals(1, runtime.tabManager.tabs.size)
    return runtime.tabManager.tabs.single().content.component.find<FileSystemTree>().single()
  }

  @Test
  fun `show files opens one tab with the container's files`() {
    container("files-engine")
    assertTrue("bin" in showFiles("files-engine").topLevelNames)
  }

  @Test
  fun `show files with eel reads the files through the agent and refreshes`() {
    container("files-eel")
    System.setProperty("docker.containers.show.files.action.with.eel", "true")
    try {
      val tree = showFiles("files-eel")
      assertFalse("made-later" in tree.topLevelNames)
      // The file is created after the tree was built, so it must appear only after updateTree.
      docker("exec", "files-eel", "touch", "/made-later")
      edt { tree.updateTree() }
      assertTrue("made-later" in tree.topLevelNames)
    }
    finally {
      // Clears the property so the other tests use the default way of reading.
      System.clearProperty("docker.containers.show.files.action.with.eel")
    }
  }

  @Test
  fun `show files is disabled on a stopped container`() {
    container("files-stopped")
    docker("stop", "-t", "0", "files-stopped")
    assertFalse(perform("Docker.ShowFiles", containerRuntime("files-stopped")).isEnabled)
  }

  companion object {
    @JvmStatic @AfterAll
    fun cleanUp() = listOf("files-engine", "files-eel", "files-stopped").forEach { docker("rm", "-f", it) }
  }
}
