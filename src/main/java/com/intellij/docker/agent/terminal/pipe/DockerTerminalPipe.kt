/*
 * Buffers terminal output lines in an unlimited channel that a consumer drains through lines.
 * printInfo and printError never suspend, and once close is called their sends are dropped.
 * setShowCursor returns the pipe itself for chaining. The TTY sink prints text as info lines, and
 * WithTty adds nothing to its parent.
 */
package com.intellij.docker.agent.terminal.pipe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

open class DockerTerminalPipe(val scope: CoroutineScope) {
  class Line(val text: String, val isError: Boolean)

  private val channel = Channel<Line>(Channel.UNLIMITED)
  val lines: ReceiveChannel<Line> get() = channel
  var showCursor: Boolean = true
    private set

  fun setShowCursor(show: Boolean): DockerTerminalPipe = apply { showCursor = show }
  fun printInfo(message: String) { channel.trySend(Line(message, false)) }
  fun printError(message: String) { channel.trySend(Line(message, true)) }
  fun asTtySink(): (String) -> Unit = ::printInfo
  fun close() { channel.close() }

  class WithTty(scope: CoroutineScope) : DockerTerminalPipe(scope)
}
