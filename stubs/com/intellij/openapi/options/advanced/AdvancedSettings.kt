// Stand-in for the IDE platform: advanced settings from Java system properties.
package com.intellij.openapi.options.advanced

object AdvancedSettings {
  @JvmStatic fun getBoolean(id: String): Boolean = System.getProperty(id).toBoolean()
}
