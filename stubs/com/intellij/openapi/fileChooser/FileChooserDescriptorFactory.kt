// Stand-in for the IDE platform: what a file chooser may pick.
package com.intellij.openapi.fileChooser

class FileChooserDescriptor(val multiple: Boolean, val title: String = "") {
  fun withTitle(title: String) = FileChooserDescriptor(multiple, title)
}

object FileChooserDescriptorFactory {
  @JvmStatic fun multiFiles() = FileChooserDescriptor(true)
}
