// Stand-in for the IDE platform: environment variables as NAME=value;... text.
package com.intellij.execution.configuration

import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextFieldWithBrowseButton

class EnvironmentVariablesComponent : LabeledComponent<TextFieldWithBrowseButton>(TextFieldWithBrowseButton(), "Environment variables:") {
  var envs: Map<String, String>
    get() = component.text.split(';').map { it.trim() }.filter { it.isNotEmpty() }
      .associate { it.substringBefore('=') to it.substringAfter('=', "") }
    set(value) { component.text = value.entries.joinToString(";") { "${it.key}=${it.value}" } }
}
