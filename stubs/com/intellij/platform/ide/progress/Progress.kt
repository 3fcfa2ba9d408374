// Stand-in for the IDE platform: runs a task, printing its title.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class ModalTaskOwner private constructor() {
  companion object {
    @JvmStatic fun guess() = ModalTaskOwner()
  }
}

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runWithModalProgressBlocking(ModalTaskOwner.guess(), title, action)

fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
  // Only prints the title and blocks with runBlocking, whereas the IDE platform shows a modal
  // progress dialog while the action runs.
  println("Progress: $title")
  return runBlocking(Dispatchers.Default) { action() }
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("Background task: $title")
  return coroutineScope { action() }
}
