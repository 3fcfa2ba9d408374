/*
 * Finds the numeric user and group IDs of the account on the machine that a path belongs to, by
 * running `id` there and reading its output. Non-Linux hosts, a process that cannot start, a
 * nonzero exit code and output the regexes cannot read all give null rather than an exception.
 */
package com.intellij.docker

import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.docker.agent.ServicesRegistrar.UserIdService.OsUserID
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.ExecuteProcessException
import com.intellij.platform.eel.isLinux
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.utils.awaitProcessResult
import com.intellij.platform.eel.provider.utils.stderrString
import com.intellij.platform.eel.provider.utils.stdoutString
import com.intellij.platform.eel.spawnProcess
import java.nio.file.Path

object UserIdProvider {
  internal suspend fun getOsUserID(contextPath: Path): ServicesRegistrar.UserIdService.OsUserID? {
    val eelApi = contextPath.asEelPath().descriptor.toEelApi()
    if (!eelApi.platform.isLinux) {
      log.info("Skipping for " + eelApi.platform)
      return null
    }

    // Only a failure to start `id` is caught here; a nonzero exit is handled below from the
    // process result.
    val result = try {
      eelApi.exec.spawnProcess("id").eelIt().awaitProcessResult()
    } catch (e: ExecuteProcessException) {
      log.error("Could not execute `id` process ${e.message}")
      return null
    }
    if (result.exitCode == 0) {
      return parseOutput(result.stdoutString)
    }
    else {
      log.error("`id` process failed with code ${result.exitCode}: ${result.stderrString}")
      return null
    }
  }
  /**
   * For output such as "uid=1000(dev) gid=1000(dev) groups=…", group 1 is "1000"; a name with
   * characters outside word characters, hyphen and dot makes the match fail.
   */
  private val uidRegex = Regex("""uid=(\d+)\(([\w\-.]+)\)""")
  private val gidRegex = Regex("""gid=(\d+)\(([\w\-.]+)\)""")

  private val log = Logger.getInstance(javaClass)

  /**
   * Both IDs are required: if either lookup gives null, the whole result is null, never a
   * half-filled OsUserID.
   */
  private fun parseOutput(output: String): OsUserID? {
    return OsUserID(
      findIdInt(uidRegex, output) ?: return null,
      findIdInt(gidRegex, output) ?: return null,
    )
  }

  private fun findIdInt(regex: Regex, output: String): Int? {
    // The first match wins, and toIntOrNull turns a number too large for Int into null instead of
    // throwing.
    return regex.find(output)?.let { res -> res.groupValues[1].toIntOrNull() }
  }
}
