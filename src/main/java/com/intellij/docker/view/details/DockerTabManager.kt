/*
 * Keeps per-container detail tabs in a tabbed pane inside a lazily created window. The tabs list
 * and the pane's indices are expected to line up. Each tab's holder starts with only a close
 * button, and its content panel is built and added the first time the tab is selected.
 */
package com.intellij.docker.view.details

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

class DockerTabContent(val displayName: String, factory: () -> JPanel) {
  val component: JPanel by lazy(factory)
}

abstract class DockerTab(val tabManager: DockerTabManager) {
  abstract val content: DockerTabContent
  open fun dispose() {}
}

class DockerTabManager(val project: Project, private val title: String) {
  val tabs = mutableListOf<DockerTab>()
  private val pane = JTabbedPane()
  private val frame by lazy { JFrame(title).apply { add(pane); setSize(600, 500) } }

  fun findTab(predicate: (DockerTab) -> Boolean): DockerTab? = tabs.firstOrNull(predicate)

  fun addTab(tab: DockerTab) {
    tabs += tab
    val holder = JPanel(BorderLayout())
    val close = JButton("Close tab").apply { addActionListener { removeTab(tab) } }
    holder.add(close, BorderLayout.NORTH)
    // The list updates at once, but the pane insertion is queued on the event thread. The indices
    // match only after the queued addition runs.
    SwingUtilities.invokeLater { pane.addTab(tab.content.displayName, holder) }
  }

  fun removeTab(tab: DockerTab) {
    val index = tabs.indexOf(tab)
    // A tab that is not in the list is ignored.
    if (index < 0) return
    tabs.removeAt(index)
    pane.removeTabAt(index)
    tab.dispose()
  }

  fun selectContent(content: DockerTabContent) {
    val index = tabs.indexOfFirst { it.content === content }
    SwingUtilities.invokeLater {
      val holder = pane.getComponentAt(index) as JPanel
      // A holder that still has only the close button gets its content added once, which also runs
      // the lazy content factory.
      if (holder.componentCount == 1) holder.add(content.component, BorderLayout.CENTER)
      pane.selectedIndex = index
      // The first selection creates the 600 by 500 window.
      frame.isVisible = true
    }
  }
}
