// Stand-in for the IDE platform: server types and configurations.
package com.intellij.remoteServer

import com.intellij.AbstractBundle

object CloudBundle : AbstractBundle("messages.CloudBundle")

abstract class ServerConfiguration

abstract class ServerType<C : ServerConfiguration>(val id: String) {
  abstract val presentableName: String
  abstract fun createDefaultConfiguration(): C
}
