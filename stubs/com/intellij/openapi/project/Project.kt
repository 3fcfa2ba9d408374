// Stand-in for the IDE platform: an open project and the dumb-aware action base.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import java.util.function.Supplier
import javax.swing.Icon

class Project(val name: String, val basePath: String?) : ComponentManager() {
  override fun toString(): String = "Project($name)"
}

abstract class DumbAwareAction(text: Supplier<String>? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon)
