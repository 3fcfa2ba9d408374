// Stand-in for the IDE platform: a logger writing to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("docker.fragment.debug").toBoolean()

  fun debug(message: String, t: Throwable? = null) { if (isDebugEnabled) log("DEBUG", message, t) }
  fun info(message: String) = log("INFO", message, null)
  fun warn(message: String) = log("WARN", message, null)
  fun warn(t: Throwable) = log("WARN", t.toString(), t)
  /**
   * Only printed here; the platform also reports errors to the user as IDE errors.
   */
  fun error(message: String) = log("ERROR", message, null)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$name] $message")
    if (t != null && isDebugEnabled) t.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
