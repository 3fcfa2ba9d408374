// Stand-in for the IDE platform: how the remote agent is deployed, and what deploying it gives.
package com.intellij.platform.ijent.spi

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.ijent.IjentPosixApi

interface IjentDeployingStrategy {
  interface Posix : IjentDeployingStrategy {
    val descriptor: EelDescriptor
    suspend fun createProcess(command: List<String>): Process
    fun close()
  }
}

interface DeployedIjent {
  interface Posix : DeployedIjent {
    val ijentApi: IjentPosixApi
  }
}
