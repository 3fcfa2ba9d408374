// Stand-in for the IDE platform: the remote agent binary cannot be had; its API runs processes through the deploying strategy.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelPosixApi
import com.intellij.platform.ijent.spi.DeployedIjent
import com.intellij.platform.ijent.spi.IjentDeployingStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

interface IjentPosixApi : EelPosixApi {
  suspend fun waitUntilExit()
  fun close()
}

object IjentDeployer {
  suspend fun deploy(strategy: IjentDeployingStrategy.Posix): DeployedIjent.Posix {
    // Starts a plain shell as the session and reads the platform from uname, whereas the IDE
    // platform uploads and launches the ijent binary.
    val session = strategy.createProcess(listOf("sh"))
    val uname = strategy.createProcess(listOf("uname", "-sm"))
    val (os, arch) = runInterruptible(Dispatchers.IO) { uname.inputStream.readBytes().decodeToString() }.trim().split(" ") + listOf("", "")
    val api = object : IjentPosixApi {
      override val descriptor: EelDescriptor get() = strategy.descriptor
      override val platform = EelPlatform(os, arch)
      override val exec = EelExecApi { command -> strategy.createProcess(command) }
      override suspend fun waitUntilExit() { runInterruptible(Dispatchers.IO) { session.waitFor() } }
      override fun close() { session.destroy(); strategy.close() }
    }
    return object : DeployedIjent.Posix { override val ijentApi = api }
  }
}
