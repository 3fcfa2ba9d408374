// Stand-in for the IDE platform: waits for a process and collects its exit code and output.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

class EelProcessExecutionResult(val exitCode: Int, val stdout: ByteArray, val stderr: ByteArray)

val EelProcessExecutionResult.stdoutString: String get() = stdout.decodeToString()
val EelProcessExecutionResult.stderrString: String get() = stderr.decodeToString()

suspend fun EelProcess.awaitProcessResult(): EelProcessExecutionResult = coroutineScope {
  process.outputStream.close()
  val stdout = async(Dispatchers.IO) { process.inputStream.readBytes() }
  val stderr = async(Dispatchers.IO) { process.errorStream.readBytes() }
  val exitCode = runInterruptible(Dispatchers.IO) { process.waitFor() }
  EelProcessExecutionResult(exitCode, stdout.await(), stderr.await())
}
