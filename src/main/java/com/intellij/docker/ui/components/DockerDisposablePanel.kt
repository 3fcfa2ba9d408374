package com.intellij.docker.ui.components

import com.intellij.openapi.Disposable
import java.awt.LayoutManager
import javax.swing.JPanel

/** A panel whose resources are released with it: what is registered under it is disposed when it is. */
open class DockerDisposablePanel(layout: LayoutManager) : JPanel(layout), Disposable {
  override fun dispose() {}
}
