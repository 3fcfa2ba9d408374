package com.intellij.docker.ijent

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute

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
