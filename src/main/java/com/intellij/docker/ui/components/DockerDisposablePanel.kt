/*
 * A panel that can be handed to Disposer, whose dispose does nothing by default.
 */
package com.intellij.docker.ui.components

import com.intellij.openapi.Disposable
import java.awt.LayoutManager
import javax.swing.JPanel

open class DockerDisposablePanel(layout: LayoutManager) : JPanel(layout), Disposable {
  override fun dispose() {}
}
