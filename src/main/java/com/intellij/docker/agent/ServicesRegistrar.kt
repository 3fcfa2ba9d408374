/*
 * Typed service registry: each key carries the type of its service, register replaces any service
 * stored earlier under that key, and get returns null for a key that has nothing registered.
 */
package com.intellij.docker.agent

import java.net.Proxy
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext

object ServicesRegistrar {
  /**
   * Keys use identity equality, since this is not a data class. Only the same key instance finds a
   * service; the name plays no part in lookup.
   */
  class ServiceKey<T>(val name: String)

  fun interface AdvancedSettingsService {
    fun getBoolean(id: String): Boolean
  }

  fun interface RegistrySettingsService {
    fun isEnabled(key: String): Boolean
  }

  interface UserIdService {
    suspend fun getUserID(contextPath: Path): OsUserID?

    data class OsUserID(val uid: Int, val gid: Int)
  }

  data class ProxyData(val type: Proxy.Type, val host: String, val port: Int)

  val ADVANCED_SETTINGS_SERVICE = ServiceKey<AdvancedSettingsService>("advancedSettings")
  val REGISTRY_SETTINGS_SERVICE = ServiceKey<RegistrySettingsService>("registrySettings")
  /**
   * The proxy and SSL services are registered as functions, so callers get a fresh value on each
   * call.
   */
  val PROXY_SETTINGS_SERVICE = ServiceKey<() -> ProxyData?>("proxySettings")
  val SSL_CONTEXT_PROVIDER_SERVICE = ServiceKey<() -> SSLContext>("sslContext")
  val USER_ID_SERVICE = ServiceKey<UserIdService>("userId")

  private val services = ConcurrentHashMap<ServiceKey<*>, Any>()

  fun <T : Any> register(key: ServiceKey<T>, service: T) {
    services[key] = service
  }

  /**
   * The cast is unchecked, but register's signature ties each stored value to its key's type.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(key: ServiceKey<T>): T? = services[key] as T?
}
