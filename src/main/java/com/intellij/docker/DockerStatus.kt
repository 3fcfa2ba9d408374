/*
 * Status shown as text and an icon; the description defaults to none.
 */
package com.intellij.docker

import java.util.function.Supplier
import javax.swing.Icon

interface DockerStatus {
  val text: Supplier<String>
  val icon: Icon
  val description: Supplier<String>? get() = null
}
