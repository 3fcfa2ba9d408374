// Stand-in for the IDE platform: eel file systems are always routed here.
package com.intellij.execution.eel

object MultiRoutingFileSystemUtils {
  @JvmStatic fun isMultiRoutingFsEnabled(): Boolean = true
}
