// Stand-in for the IDE platform: registry flags from Java system properties.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}
