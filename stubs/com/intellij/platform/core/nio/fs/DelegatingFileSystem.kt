// Stand-in for the IDE platform: a file system that wraps another, with plain Unix paths.
package com.intellij.platform.core.nio.fs

import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.spi.FileSystemProvider

class UnixPath(private val fs: FileSystem, path: String) : Path {
  private val names: List<String> = path.split('/').filter { it.isNotEmpty() }
  private val absolute = path.startsWith("/")
  private val text = (if (absolute) "/" else "") + names.joinToString("/")

  private fun of(names: List<String>, absolute: Boolean) = UnixPath(fs, (if (absolute) "/" else "") + names.joinToString("/"))

  override fun getFileSystem(): FileSystem = fs
  override fun isAbsolute(): Boolean = absolute
  override fun getRoot(): Path? = if (absolute) UnixPath(fs, "/") else null
  override fun getFileName(): Path? = names.lastOrNull()?.let { UnixPath(fs, it) }
  override fun getParent(): Path? = if (names.isEmpty() || (!absolute && names.size == 1)) null else of(names.dropLast(1), absolute)
  override fun getNameCount(): Int = names.size
  override fun getName(index: Int): Path = UnixPath(fs, names[index])
  override fun subpath(beginIndex: Int, endIndex: Int): Path = of(names.subList(beginIndex, endIndex), false)
  override fun startsWith(other: Path): Boolean = text == other.toString() || text.startsWith(other.toString().trimEnd('/') + "/")
  override fun endsWith(other: Path): Boolean = text == other.toString() || text.endsWith("/$other")
  /**
   * A leading .. in a relative path is dropped here, so ../a gives a, while the JDK keeps it as
   * ../a.
   */
  override fun normalize(): Path = of(names.fold(listOf()) { acc, n -> if (n == "..") acc.dropLast(1) else if (n == ".") acc else acc + n }, absolute)
  override fun resolve(other: Path): Path = if (other.isAbsolute) UnixPath(fs, other.toString()) else UnixPath(fs, "$text/$other")
  /**
   * Works on text alone: /a/b relativized against /a/c gives a/c here, where the JDK gives ../c.
   */
  override fun relativize(other: Path): Path = UnixPath(fs, other.toString().removePrefix(text).trimStart('/'))
  override fun toUri(): URI = URI("file", null, toAbsolutePath().toString(), null)
  /**
   * Prepends / instead of resolving against the working directory, as the JDK does.
   */
  override fun toAbsolutePath(): Path = if (absolute) this else UnixPath(fs, "/$text")
  /**
   * Only normalizes the absolute text, without checking that the file exists or resolving links,
   * as the JDK's toRealPath does.
   */
  override fun toRealPath(vararg options: LinkOption): Path = toAbsolutePath().normalize()
  override fun register(watcher: WatchService, events: Array<out WatchEvent.Kind<*>>, vararg modifiers: WatchEvent.Modifier): WatchKey =
    throw UnsupportedOperationException()
  override fun compareTo(other: Path): Int = text.compareTo(other.toString())
  override fun equals(other: Any?): Boolean = other is UnixPath && other.fs == fs && other.text == text
  override fun hashCode(): Int = text.hashCode()
  override fun toString(): String = text
}

abstract class DelegatingFileSystem<P : FileSystemProvider> : FileSystem() {
  protected abstract fun getDelegate(): FileSystem
  abstract override fun provider(): P

  override fun close() = getDelegate().close()
  override fun isOpen() = getDelegate().isOpen
  override fun isReadOnly() = getDelegate().isReadOnly
  override fun getSeparator() = "/"
  override fun getRootDirectories(): Iterable<Path> = listOf(getPath("/"))
  override fun getFileStores() = getDelegate().fileStores
  override fun supportedFileAttributeViews() = getDelegate().supportedFileAttributeViews()
  override fun getPath(first: String, vararg more: String): Path = UnixPath(this, (listOf(first) + more).joinToString("/"))
  override fun getPathMatcher(syntaxAndPattern: String) = getDelegate().getPathMatcher(syntaxAndPattern)
  override fun getUserPrincipalLookupService() = getDelegate().userPrincipalLookupService
  override fun newWatchService() = getDelegate().newWatchService()
}
