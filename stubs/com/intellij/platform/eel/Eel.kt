// Stand-in for the IDE platform: the environment ("eel") API, which runs processes.
package com.intellij.platform.eel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

enum class EelOsFamily { Posix, Windows }

interface EelDescriptor {
  val osFamily: EelOsFamily
  val userReadableDescription: String
  suspend fun toEelApi(): EelApi
}

interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor

class EelPlatform(val osName: String, val arch: String) {
  override fun toString(): String = "$osName/$arch"
}

val EelPlatform.isLinux: Boolean get() = osName.equals("Linux", ignoreCase = true)

class ExecuteProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)

class EelProcess(val process: Process)

class EelExecApi(private val start: suspend (List<String>) -> Process) {
  suspend fun execute(command: List<String>): EelProcess =
    try {
      EelProcess(start(command))
    }
    catch (e: IOException) {
      throw ExecuteProcessException(e.message ?: command.first(), e)
    }
}

class EelSpawnProcess(private val exec: EelExecApi, private val command: List<String>) {
  suspend fun eelIt(): EelProcess = exec.execute(command)
}

fun EelExecApi.spawnProcess(exe: String, vararg args: String) = EelSpawnProcess(this, listOf(exe, *args))

interface EelApi {
  val descriptor: EelDescriptor
  val platform: EelPlatform
  val exec: EelExecApi
}

interface EelPosixApi : EelApi

object LocalEelDescriptor : EelDescriptor {
  override val osFamily = if (System.getProperty("os.name").startsWith("Windows")) EelOsFamily.Windows else EelOsFamily.Posix
  override val userReadableDescription = "Local"
  override suspend fun toEelApi(): EelApi = LocalEelApi
}

/**
 * Always a Posix API, even when the descriptor reports Windows, unlike the platform's local
 * Windows API.
 */
object LocalEelApi : EelPosixApi {
  override val descriptor = LocalEelDescriptor
  override val platform = EelPlatform(System.getProperty("os.name"), System.getProperty("os.arch"))
  override val exec = EelExecApi { command -> withContext(Dispatchers.IO) { ProcessBuilder(command).start() } }
}
