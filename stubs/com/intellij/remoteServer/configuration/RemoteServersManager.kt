// Stand-in for the IDE platform: configured servers and the manager that keeps them.
package com.intellij.remoteServer.configuration

import com.intellij.remoteServer.ServerConfiguration
import com.intellij.remoteServer.ServerType
import java.util.concurrent.CopyOnWriteArrayList

class RemoteServer<C : ServerConfiguration>(var name: String, val type: ServerType<C>, val configuration: C) {
  override fun toString(): String = name
}

class RemoteServersManager {
  private val servers = CopyOnWriteArrayList<RemoteServer<*>>()

  fun getServers(): List<RemoteServer<*>> = servers.toList()

  @Suppress("UNCHECKED_CAST")
  fun <C : ServerConfiguration> getServers(type: ServerType<C>): List<RemoteServer<C>> =
    servers.filter { it.type == type } as List<RemoteServer<C>>

  fun <C : ServerConfiguration> createServer(type: ServerType<C>, name: String): RemoteServer<C> =
    RemoteServer(name, type, type.createDefaultConfiguration())

  fun addServer(server: RemoteServer<*>) { servers.addIfAbsent(server) }
  fun removeServer(server: RemoteServer<*>) { servers.remove(server) }

  companion object {
    /**
     * One in-memory instance, so servers are lost on exit, whereas the IDE platform saves the
     * configured servers between runs.
     */
    private val instance = RemoteServersManager()
    @JvmStatic fun getInstance(): RemoteServersManager = instance
  }
}
