/*
 * Asks the default proxy selector which proxy it would use for the Docker Hub index URL and skips
 * direct entries. It returns null when there is no selector, no proxy or no socket address.
 */
package com.intellij.docker

import com.intellij.docker.agent.ServicesRegistrar
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

internal fun getProxyData(): ServicesRegistrar.ProxyData? {
  val proxy = ProxySelector.getDefault()?.select(URI("https://index.docker.io"))?.firstOrNull { it.type() != Proxy.Type.DIRECT }
  val address = proxy?.address() as? InetSocketAddress ?: return null
  return ServicesRegistrar.ProxyData(proxy.type(), address.hostString, address.port)
}
