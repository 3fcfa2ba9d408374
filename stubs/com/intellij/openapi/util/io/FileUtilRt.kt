// Stand-in for the IDE platform: path name helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtilRt {
  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)
}
