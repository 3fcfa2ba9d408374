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

/**
 * The check goes by attribute name, so any "posix:"-prefixed attribute counts.
 */
internal fun <T : FileAttribute<*>> Array<T>.containsPosixAttribute(): Boolean =
  any { it.name().startsWith("posix:") }

internal fun Path.isPosixSupported(): Boolean {
  return try {
    // If the file store cannot be read, POSIX support is reported as absent instead of throwing.
    Files.getFileStore(this).supportsFileAttributeView("posix")
  }
  catch (e: IOException) {
    LOG.debug("Could not determine POSIX attribute support for $this", e)
    false
  }
}

/**
 * Serves paths under the container's bind mounts from the mounts' sources on this machine, and other paths through
 * [delegate]; the file systems it gives are [MountsAwareFileSystem]s.
 */
class MountsAwareFileSystemProvider(private val delegate: FileSystemProvider, container: DockerAgentContainer) : FileSystemProvider() {
  private val mounts = container.info?.bindMounts.orEmpty()
  private val fileSystems = ConcurrentHashMap<URI, MountsAwareFileSystem>()

  private fun hostPath(path: Path): Path? {
    val text = path.toAbsolutePath().toString()
    val (destination, source) = mounts.entries.firstOrNull { text == it.key || text.startsWith(it.key.trimEnd('/') + "/") } ?: return null
    return Path.of(source, text.removePrefix(destination).trimStart('/'))
  }

  private fun <T : FileAttribute<*>> Array<T>.forTarget(target: Path): Array<T> =
    if (containsPosixAttribute() && !(target.parent ?: target).isPosixSupported()) sliceArray(0 until 0) else this

  override fun getScheme(): String = delegate.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = MountsAwareFileSystem(this, delegate.newFileSystem(uri, env))
  override fun getFileSystem(uri: URI): FileSystem = fileSystems.computeIfAbsent(uri) { MountsAwareFileSystem(this, delegate.getFileSystem(it)) }
  override fun getPath(uri: URI): Path = getFileSystem(uri).getPath(uri.path)

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    hostPath(path)?.let { Files.newByteChannel(it, options, *attrs.forTarget(it)) } ?: delegate.newByteChannel(path, options, *attrs)

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
    val host = hostPath(dir)
    val names = (if (host != null) Files.newDirectoryStream(host) else delegate.newDirectoryStream(dir) { true })
      .use { stream -> stream.map { it.fileName.toString() } }
    val entries = names.map { dir.resolve(it) }.filter { filter.accept(it) }
    return object : DirectoryStream<Path> {
      override fun iterator() = entries.toMutableList().iterator()
      override fun close() {}
    }
  }

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) {
    hostPath(dir)?.let { Files.createDirectory(it, *attrs.forTarget(it)) } ?: delegate.createDirectory(dir, *attrs)
  }

  override fun delete(path: Path) = hostPath(path)?.let(Files::delete) ?: delegate.delete(path)

  override fun copy(source: Path, target: Path, vararg options: CopyOption) {
    val from = hostPath(source)
    val to = hostPath(target)
    if (from != null && to != null) Files.copy(from, to, *options) else delegate.copy(source, target, *options)
  }

  override fun move(source: Path, target: Path, vararg options: CopyOption) {
    val from = hostPath(source)
    val to = hostPath(target)
    if (from != null && to != null) Files.move(from, to, *options) else delegate.move(source, target, *options)
  }

  override fun isSameFile(path: Path, path2: Path): Boolean = path.toAbsolutePath() == path2.toAbsolutePath()
  override fun isHidden(path: Path): Boolean = hostPath(path)?.let(Files::isHidden) ?: delegate.isHidden(path)
  override fun getFileStore(path: Path): FileStore = hostPath(path)?.let(Files::getFileStore) ?: delegate.getFileStore(path)

  override fun checkAccess(path: Path, vararg modes: AccessMode) {
    val host = hostPath(path) ?: return delegate.checkAccess(path, *modes)
    host.fileSystem.provider().checkAccess(host, *modes)
  }

  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? =
    hostPath(path)?.let { Files.getFileAttributeView(it, type, *options) } ?: delegate.getFileAttributeView(path, type, *options)

  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    hostPath(path)?.let { Files.readAttributes(it, type, *options) } ?: delegate.readAttributes(path, type, *options)

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    hostPath(path)?.let { Files.readAttributes(it, attributes, *options) } ?: delegate.readAttributes(path, attributes, *options)

  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) {
    hostPath(path)?.let { Files.setAttribute(it, attribute, value, *options) } ?: delegate.setAttribute(path, attribute, value, *options)
  }
}
