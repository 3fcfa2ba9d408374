// Stand-in for the IDE platform: makes unique names.
package com.intellij.util.text

object UniqueNameGenerator {
  @JvmStatic fun generateUniqueName(base: String, validator: (String) -> Boolean): String =
    generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base ($it)" }.first(validator)
}
