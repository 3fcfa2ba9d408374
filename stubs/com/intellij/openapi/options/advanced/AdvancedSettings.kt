// Stand-in for the IDE platform: advanced settings read from Java system properties (-D<id>=true), false by default.
package com.intellij.openapi.options.advanced

object AdvancedSettings {
  @JvmStatic fun getBoolean(id: String): Boolean = System.getProperty(id).toBoolean()
}
