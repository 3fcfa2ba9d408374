/*
 * Redirects file operations on container paths that fall under the container's bind mounts to the
 * matching host paths, and sends every other path to the wrapped provider. hostPath does the
 * prefix mapping, route applies it to single-path operations, and transfer applies it to copy and
 * move. The file systems it returns are MountsAwareFileSystem wrappers that name this provider.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessMode
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.spi.FileSystemProvider
import java.util.concurrent.ConcurrentHashMap

internal val LOG = Logger.getInstance(MountsAwareFileSystemProvider::class.java)

internal fun <T : FileAttribute<*>> Array<T>.containsPosixAttribute(): Boolean =
  any { it.name().startsWith("posix:") }

/**
 * Any IOException, such as for a missing path, counts as no POSIX support.
 */
internal fun Path.isPosixSupported(): Boolean {
  return try {
    Files.getFileStore(this).supportsFileAttributeView("posix")
  }
  catch (e: IOException) {
    LOG.debug("Could not determine POSIX attribute support for $this", e)
    false
  }
}

class MountsAwareFileSystemProvider(private val delegate: FileSystemProvider, container: DockerAgentContainer) : FileSystemProvider() {
  /**
   * With no container info this map is empty, and every call goes to the delegate.
   */
  private val mounts = container.info?.bindMounts.orEmpty()
  /**
   * Holds one wrapper per URI for getFileSystem; newFileSystem does not use it.
   */
  private val fileSystems = ConcurrentHashMap<URI, MountsAwareFileSystem>()

  private fun hostPath(path: Path): Path? {
    val text = path.toAbsolutePath().toString()
    // Matches the exact destination or a prefix ending at a slash, so a mount at /data covers
    // /data/x but not /database; the first match in the map's order wins.
    val (destination, source) = mounts.entries.firstOrNull { text == it.key || text.startsWith(it.key.trimEnd('/') + "/") } ?: return null
    // Example: /data/x/y with /data mounted from /srv/d becomes /srv/d/x/y on the default file
    // system.
    return Path.of(source, text.removePrefix(destination).trimStart('/'))
  }

  private fun <T> route(path: Path, action: FileSystemProvider.(Path) -> T): T {
    val host = hostPath(path)
    // Mapped paths use the host path's own provider; other paths use the delegate with the
    // original path.
    return if (host != null) host.fileSystem.provider().action(host) else delegate.action(path)
  }

  /**
   * Drops all attributes, not only the POSIX ones, when POSIX ones are asked for but the parent,
   * or the target itself if it has no parent, lacks POSIX support.
   */
  private fun <T : FileAttribute<*>> Array<T>.forTarget(target: Path): Array<T> =
    if (containsPosixAttribute() && !(target.parent ?: target).isPosixSupported()) sliceArray(0 until 0) else this

  override fun getScheme(): String = delegate.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = MountsAwareFileSystem(this, delegate.newFileSystem(uri, env))
  override fun getFileSystem(uri: URI): FileSystem = fileSystems.computeIfAbsent(uri) { MountsAwareFileSystem(this, delegate.getFileSystem(it)) }
  override fun getPath(uri: URI): Path = getFileSystem(uri).getPath(uri.path)

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    route(path) { newByteChannel(it, options, *attrs.forTarget(it)) }

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
    // Reads the names eagerly and closes the inner stream before returning.
    val names = route(dir) { newDirectoryStream(it) { true } }.use { stream -> stream.map { it.fileName.toString() } }
    // Entries keep the caller's directory as their base, so listings of mounted directories still
    // show container paths, and the filter sees those paths; close is a no-op.
    val entries = names.map { dir.resolve(it) }.filter { filter.accept(it) }.toMutableList()
    return object : DirectoryStream<Path> {
      override fun iterator() = entries.iterator()
      override fun close() {}
    }
  }

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = route(dir) { createDirectory(it, *attrs.forTarget(it)) }
  override fun delete(path: Path) = route(path) { delete(it) }
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = transfer(source, target) { from, to -> copy(from, to, *options) }
  override fun move(source: Path, target: Path, vararg options: CopyOption) = transfer(source, target) { from, to -> move(from, to, *options) }

  private fun transfer(source: Path, target: Path, action: FileSystemProvider.(Path, Path) -> Unit) {
    val from = hostPath(source)
    val to = hostPath(target)
    // The host provider is used only when both ends are mounted; a mixed pair goes to the delegate
    // unmapped.
    if (from != null && to != null) from.fileSystem.provider().action(from, to) else delegate.action(source, target)
  }

  /**
   * Compares absolute paths only, without routing or resolving links.
   */
  override fun isSameFile(path: Path, path2: Path): Boolean = path.toAbsolutePath() == path2.toAbsolutePath()
  override fun isHidden(path: Path): Boolean = route(path) { isHidden(it) }
  override fun getFileStore(path: Path): FileStore = route(path) { getFileStore(it) }
  override fun checkAccess(path: Path, vararg modes: AccessMode) = route(path) { checkAccess(it, *modes) }
  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? =
    route(path) { getFileAttributeView(it, type, *options) }
  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    route(path) { readAttributes(it, type, *options) }
  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    route(path) { readAttributes(it, attributes, *options) }
  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    route(path) { setAttribute(it, attribute, value, *options) }
}
