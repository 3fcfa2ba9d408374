/*
 * Checks that the services the plugin registers at startup answer from the IDE. These are the
 * advanced and registry settings, an SSL context, the proxy settings taken from the default
 * ProxySelector, and the user and group id.
 */
package com.intellij.docker

import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.docker.agent.ServicesRegistrar.UserIdService.OsUserID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.nio.file.Path

class StartupTest {
  @Test
  fun `services registered at start answer from the IDE settings`() {
    // Touching project loads the plugin, which registers these services; without it the lookups
    // below could give null.
    project
    System.setProperty("docker.test.flag", "true")
    assertTrue(ServicesRegistrar.get(ServicesRegistrar.ADVANCED_SETTINGS_SERVICE)!!.getBoolean("docker.test.flag"))
    assertFalse(ServicesRegistrar.get(ServicesRegistrar.REGISTRY_SETTINGS_SERVICE)!!.isEnabled("docker.unset.flag"))
    assertNotNull(ServicesRegistrar.get(ServicesRegistrar.SSL_CONTEXT_PROVIDER_SERVICE)!!())
    val proxy = ServicesRegistrar.get(ServicesRegistrar.PROXY_SETTINGS_SERVICE)!!
    // With the default selector no proxy is given, while a selector with a fixed HTTP proxy must
    // give that proxy's host and port.
    assertNull(proxy())
    val default = ProxySelector.getDefault()
    ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("proxy.test", 3128)))
    try {
      assertEquals(ServicesRegistrar.ProxyData(Proxy.Type.HTTP, "proxy.test", 3128), proxy())
    }
    finally {
      // Restores the previous selector so later code is unaffected.
      ProxySelector.setDefault(default)
    }
    // The expected ids come from the id command run on the host.
    val expected = OsUserID(run("id", "-u").toInt(), run("id", "-g").toInt())
    assertEquals(expected, runBlocking { ServicesRegistrar.get(ServicesRegistrar.USER_ID_SERVICE)!!.getUserID(Path.of("/")) })
  }
}
