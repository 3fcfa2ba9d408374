/*
 * Reads a registry's catalog over its HTTP API and caches, per registry configuration, one
 * repository node per repository with its tag nodes. refresh fetches the catalog, then each
 * repository's tag list in turn. It replaces the cached list only after all requests succeed, so a
 * failed request keeps the old nodes. A single shared provider serves every registry.
 */
package com.intellij.docker.view.registry

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.view.registry.node.DockerRegistryNodePanel
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

data class DockerRegistryAddress(val address: String) {
  override fun toString(): String = address
}

class DockerRegistryAddresses(val registryAddress: DockerRegistryAddress)
class DockerRegistry(val addresses: DockerRegistryAddresses)
class DockerNamespace(val registry: DockerRegistry, val name: String)

class DockerRepository(val namespace: DockerNamespace, val name: String) {
  /**
   * An empty namespace prints just the name. Namespace team and name app print team/app.
   */
  override fun toString(): String = if (namespace.name.isEmpty()) name else "${namespace.name}/$name"
}

class DockerTag(val repository: DockerRepository, val name: String)

class DockerRegistryProvider private constructor() {
  /**
   * Keyed by the configuration, whose equality ignores the password, so changing only the password
   * keeps the same entry.
   */
  private val repositoryNodes = ConcurrentHashMap<DockerRegistryConfiguration, List<DockerRepositoryNode>>()
  private val http = HttpClient.newHttpClient()

  fun getRepositoryNodes(registry: DockerRegistryConfiguration): List<DockerRepositoryNode> = repositoryNodes[registry].orEmpty()

  suspend fun refresh(registry: DockerRegistryConfiguration) {
    val dockerRegistry = DockerRegistry(DockerRegistryAddresses(DockerRegistryAddress(registry.address)))
    val catalog = get(registry, "_catalog")
    val nodes = listItems(catalog, "repositories").map { path ->
      val repository = DockerRepository(DockerNamespace(dockerRegistry, path.substringBeforeLast('/', "")), path.substringAfterLast('/'))
      val panel = DockerRegistryNodePanel(path)
      val tags = listItems(get(registry, "$path/tags/list"), "tags").map { DockerRegistryTagNode(registry, DockerTag(repository, it), panel) }
      DockerRepositoryNode(registry, repository, panel, tags)
    }
    repositoryNodes[registry] = nodes
    println("Registry ${registry.name}: " + nodes.joinToString(" ") { node -> "${node.repository}:[${node.tags.joinToString(",") { it.tag.name }}]" })
  }

  private suspend fun get(registry: DockerRegistryConfiguration, path: String): String = withContext(Dispatchers.IO) {
    val address = registry.address.trimEnd('/')
    val loopback = address.startsWith("localhost") || address.startsWith("127.")
    val base = if ("://" in address) address else (if (loopback) "http://" else "https://") + address
    val request = HttpRequest.newBuilder(URI("$base/v2/$path")).apply {
      if (registry.username.isNotEmpty()) {
        // Sends Basic auth with "username:password" in Base64 only when a username is set. A null
        // password counts as empty.
        header("Authorization", "Basic " + Base64.getEncoder().encodeToString("${registry.username}:${registry.passwordSafe ?: ""}".toByteArray()))
      }
    }.build()
    val response = http.send(request, HttpResponse.BodyHandlers.ofString())
    // Any status other than 200 fails the whole refresh, with the address, status code and body in
    // the message.
    if (response.statusCode() != 200) throw IllegalStateException("${registry.address}: HTTP ${response.statusCode()} ${response.body().trim()}")
    response.body()
  }

  /**
   * A missing member yields an empty list, and each element is taken as text.
   */
  private fun listItems(json: String, member: String): List<String> = ObjectMapper().readTree(json)[member]?.map { it.asText() }.orEmpty()

  companion object {
    private val instance = DockerRegistryProvider()
    // The registry argument is not used, and every caller gets the same instance.
    @JvmStatic fun getProvider(registry: DockerRegistryConfiguration): DockerRegistryProvider = instance
  }
}
