// Stand-in for the IDE platform: server types, configured servers and the manager that keeps them.
package com.intellij.remoteServer

import com.intellij.AbstractBundle

object CloudBundle : AbstractBundle("messages.CloudBundle")

abstract class ServerConfiguration

abstract class ServerType<C : ServerConfiguration>(val id: String) {
  abstract val presentableName: String
  abstract fun createDefaultConfiguration(): C
}
