/*
 * Holds one registry's connection settings, and keeps the list of registries in a service.
 * Equality and hash use name, address and username only, so two entries that differ just in
 * password are equal. This matters wherever they serve as map keys.
 */
package com.intellij.docker.registry

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.text.UniqueNameGenerator
import java.util.concurrent.CopyOnWriteArrayList

class DockerRegistryConfiguration {
  var name: String = ""
  var address: String = ""
  var username: String = ""
  var passwordSafe: String? = null

  fun withName(name: String): DockerRegistryConfiguration = apply { this.name = name }

  override fun equals(other: Any?): Boolean =
    other is DockerRegistryConfiguration && name == other.name && address == other.address && username == other.username
  override fun hashCode(): Int = listOf(name, address, username).hashCode()
  override fun toString(): String = "$name ($address)"
}

@Service
class DockerRegistryManager {
  /**
   * A copy-on-write list, so readers such as the unique-name check iterate a snapshot while
   * entries are being added.
   */
  val registries = CopyOnWriteArrayList<DockerRegistryConfiguration>()

  fun addRegistry(registry: DockerRegistryConfiguration) {
    registries += registry
  }

  companion object {
    @JvmStatic fun getInstance(): DockerRegistryManager = service()

    /**
     * Builds a name from the add-registry action text that no registered entry already uses, which
     * the generator checks through the predicate.
     */
    @JvmStatic fun generateUniqueRegistryName(): String =
      UniqueNameGenerator.generateUniqueName(DockerBundle.message("action.Docker.AddDockerRegistry.text")) { name ->
        getInstance().registries.none { it.name == name }
      }
  }
}
