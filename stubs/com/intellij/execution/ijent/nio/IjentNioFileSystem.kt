// Stand-in for the IDE platform: a read-only file system read with `ls`, `stat` and `cat` through an agent's API.
package com.intellij.execution.ijent.nio

import com.intellij.platform.core.nio.fs.DelegatingFileSystem
import com.intellij.platform.eel.provider.EelNioBridgeService
import com.intellij.platform.eel.provider.utils.awaitProcessResult
import com.intellij.platform.eel.spawnProcess
import com.intellij.platform.ijent.IjentPosixApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.*
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.attribute.FileTime
import java.nio.file.spi.FileSystemProvider
import java.util.concurrent.TimeUnit

/**
 * Writing, deleting, copying, moving and setting attributes all throw ReadOnlyFileSystemException
 * in this stub, whereas the platform's IJent file system can change files.
 */
class IjentNioFileSystemProvider(private val api: IjentPosixApi, private val scheme: String) : FileSystemProvider() {
  private val fileSystem = object : DelegatingFileSystem<IjentNioFileSystemProvider>() {
    override fun getDelegate(): FileSystem = FileSystems.getDefault()
    override fun provider() = this@IjentNioFileSystemProvider
    override fun close() {}
    override fun isReadOnly() = true
  }

  /**
   * Each read here spawns an ls, stat or cat process through the agent, whereas the platform's
   * provider uses the agent's file-system API.
   */
  private fun run(vararg command: String): String {
    val result = runBlocking { api.exec.spawnProcess(command.first(), *command.drop(1).toTypedArray()).eelIt().awaitProcessResult() }
    if (result.exitCode != 0) throw NoSuchFileException(command.last(), null, result.stderr.decodeToString().trim())
    return result.stdout.decodeToString()
  }

  override fun getScheme() = scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = fileSystem
  override fun getFileSystem(uri: URI): FileSystem = fileSystem
  override fun getPath(uri: URI): Path = fileSystem.getPath(uri.path)

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel {
    if (options.any { it == StandardOpenOption.WRITE || it == StandardOpenOption.APPEND }) throw ReadOnlyFileSystemException()
    val copy = Files.createTempFile("ijent", null)
    Files.writeString(copy, run("cat", path.toString()))
    return Files.newByteChannel(copy, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE)
  }

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
    val entries = run("ls", "-1a", dir.toString()).lines().filter { it.isNotEmpty() && it != "." && it != ".." }
      .map { dir.resolve(it) }.filter { filter.accept(it) }
    return object : DirectoryStream<Path> {
      override fun iterator() = entries.toMutableList().iterator()
      override fun close() {}
    }
  }

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = throw ReadOnlyFileSystemException()
  override fun delete(path: Path) = throw ReadOnlyFileSystemException()
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = throw ReadOnlyFileSystemException()
  override fun move(source: Path, target: Path, vararg options: CopyOption) = throw ReadOnlyFileSystemException()
  override fun isSameFile(path: Path, path2: Path) = path.toString() == path2.toString()
  override fun isHidden(path: Path) = path.fileName?.toString()?.startsWith(".") == true
  override fun getFileStore(path: Path): FileStore = throw java.io.IOException("No file store for $path")
  override fun checkAccess(path: Path, vararg modes: AccessMode) { readAttributes(path, BasicFileAttributes::class.java) }
  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? = null

  @Suppress("UNCHECKED_CAST")
  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A {
    val follow = if (LinkOption.NOFOLLOW_LINKS in options) emptyArray() else arrayOf("-L")
    val (kind, size, modified) = run("stat", *follow, "-c", "%F|%s|%Y", path.toString()).trim().split("|")
    val time = FileTime.from(modified.toLong(), TimeUnit.SECONDS)
    return object : BasicFileAttributes {
      override fun lastModifiedTime() = time
      override fun lastAccessTime() = time
      override fun creationTime() = time
      override fun isRegularFile() = kind.startsWith("regular")
      override fun isDirectory() = kind == "directory"
      override fun isSymbolicLink() = kind == "symbolic link"
      override fun isOther() = !isRegularFile && !isDirectory && !isSymbolicLink
      override fun size() = size.toLong()
      override fun fileKey() = null
    } as A
  }

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    readAttributes(path, BasicFileAttributes::class.java, *options).let {
      mapOf("size" to it.size(), "isDirectory" to it.isDirectory, "isRegularFile" to it.isRegularFile, "lastModifiedTime" to it.lastModifiedTime())
    }

  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) = throw ReadOnlyFileSystemException()
}

suspend fun registerIjentNioFs(
  scope: CoroutineScope,
  ijent: IjentPosixApi,
  root: String,
  label: String,
  scheme: String,
  isWindows: Boolean,
  wrap: (FileSystemProvider) -> FileSystemProvider,
) {
  val provider = wrap(IjentNioFileSystemProvider(ijent, scheme))
  EelNioBridgeService.getInstance().register(root, ijent.descriptor, provider.getFileSystem(URI("$scheme://$label/")))
}
