/*
 * Wraps a delegate file system so that it reports the mounts-aware provider as its provider, while
 * its string form and closing come from the wrapped file system.
 */
package com.intellij.docker.ijent

import com.intellij.platform.core.nio.fs.DelegatingFileSystem
import java.nio.file.FileSystem

class MountsAwareFileSystem(private val provider: MountsAwareFileSystemProvider,
                            private val delegate: FileSystem) : DelegatingFileSystem<MountsAwareFileSystemProvider>() {
  override fun getDelegate(): FileSystem = delegate

  override fun toString(): String = javaClass.simpleName + "(" + delegate + ")"

  override fun close() = delegate.close()

  override fun provider(): MountsAwareFileSystemProvider = provider
}
