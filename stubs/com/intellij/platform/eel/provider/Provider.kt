// Stand-in for the IDE platform: eel providers, their initialization, and the file systems registered under eel roots.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.LocalEelDescriptor
import java.nio.file.FileSystem
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface EelProvider {
  suspend fun tryInitialize(path: String)
}

object EelInitialization {
  val providers = CopyOnWriteArrayList<EelProvider>()

  suspend fun runEelInitialization(path: String) {
    providers.forEach { it.tryInitialize(path) }
  }
}

class EelNioBridgeService {
  class Entry(val root: String, val descriptor: EelDescriptor, val fileSystem: FileSystem) {
    fun pathInside(path: String): String = "/" + path.removePrefix(root).trimStart('/')
  }

  private val entries = ConcurrentHashMap<String, Entry>()

  fun register(root: String, descriptor: EelDescriptor, fileSystem: FileSystem) {
    entries[root] = Entry(root, descriptor, fileSystem)
  }

  fun unregister(descriptor: EelDescriptor) {
    entries.values.removeIf { it.descriptor == descriptor }
  }

  fun findEntry(path: String): Entry? =
    entries.values.firstOrNull { path == it.root || path.startsWith(it.root + "/") }

  fun toNioPath(path: Path): Path {
    val entry = findEntry(path.toString()) ?: return path
    return entry.fileSystem.getPath(entry.pathInside(path.toString()))
  }

  companion object {
    @JvmStatic fun getInstance(): EelNioBridgeService =
      com.intellij.openapi.application.ApplicationManager.getApplication().getService(EelNioBridgeService::class.java)
  }
}

class EelPath(val descriptor: EelDescriptor, val path: String)

fun Path.asEelPath(): EelPath =
  EelNioBridgeService.getInstance().findEntry(toString())
    ?.let { EelPath(it.descriptor, it.pathInside(toString())) }
  ?: EelPath(LocalEelDescriptor, toString())
