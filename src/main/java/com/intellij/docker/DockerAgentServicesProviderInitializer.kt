/*
 * Hands IDE-side implementations to ServicesRegistrar when the application starts, so that code
 * calling its service keys can read advanced settings, registry flags, proxy data, the SSL context
 * and OS user IDs.
 */
package com.intellij.docker

import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.net.ssl.CertificateManager
import java.nio.file.Path

class DockerAgentServicesProviderInitializer : AppLifecycleListener {
  /**
   * Each service is a lambda or object that queries the platform when it is invoked, so later
   * changes to settings, registry values or certificates are seen rather than startup values.
   */
  override fun appStarted() {
    ServicesRegistrar.register(ServicesRegistrar.ADVANCED_SETTINGS_SERVICE, ServicesRegistrar.AdvancedSettingsService {
      AdvancedSettings.getBoolean(it)
    })
    ServicesRegistrar.register(ServicesRegistrar.REGISTRY_SETTINGS_SERVICE, ServicesRegistrar.RegistrySettingsService {
      Registry.`is`(it)
    })
    ServicesRegistrar.register(ServicesRegistrar.PROXY_SETTINGS_SERVICE) {
      getProxyData()
    }
    ServicesRegistrar.register(ServicesRegistrar.SSL_CONTEXT_PROVIDER_SERVICE) {
      CertificateManager.getInstance().sslContext
    }
    ServicesRegistrar.register(ServicesRegistrar.USER_ID_SERVICE, object: ServicesRegistrar.UserIdService {
      // Suspending call passed straight to UserIdProvider; a null result is returned as is.
      override suspend fun getUserID(contextPath: Path): ServicesRegistrar.UserIdService.OsUserID? {
        return UserIdProvider.getOsUserID(contextPath)
      }
    })
  }
}
