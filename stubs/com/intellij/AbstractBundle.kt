// Stand-in for the IDE platform: texts from a properties bundle.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

open class AbstractBundle(private val path: String) {
  private val bundle by lazy { ResourceBundle.getBundle(path) }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
