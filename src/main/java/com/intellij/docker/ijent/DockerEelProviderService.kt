package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.createAgent
import com.intellij.docker.agent.DockerAgent
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.removeUserData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service that caches Docker agents per server configuration.
 * Thread-safe: multiple calls with the same configuration return the same cached agent.
 */
@Service
internal class DockerEelProviderService {
  private val mutex = Mutex()

  /**
   * Gets or creates a Docker agent for the given configuration.
   * Thread-safe: multiple concurrent calls with the same configuration return the same agent.
   *
   * @param config The Docker cloud configuration
   * @return Docker agent
   */
  suspend fun getOrCreateAgent(config: DockerCloudConfiguration): DockerAgent = mutex.withLock {
    // A cached agent is reused only while it is still connected. A disconnected one is dropped and
    // replaced.
    config.cache.getUserData(AGENT_KEY)?.takeIf { it.isConnected() }
    ?: run {
      config.cache.removeUserData(AGENT_KEY)
      // The mutex guards only this service. putUserDataIfAbsent keeps an agent stored by another
      // writer, and the returned value may not be the one just created.
      config.cache.getUserData(AGENT_KEY)
      ?: config.createAgent().let { agent -> config.cache.putUserDataIfAbsent(AGENT_KEY, agent) }
    }
  }
}
