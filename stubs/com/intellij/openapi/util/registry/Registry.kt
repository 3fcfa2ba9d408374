// Stand-in for the IDE platform: registry flags read from Java system properties (-D<key>=true), false by default.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}
