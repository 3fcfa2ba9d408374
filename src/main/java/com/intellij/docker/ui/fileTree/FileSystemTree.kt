/*
 * Shows a directory tree filled lazily from a listing function that returns one name per line,
 * with a trailing slash on directories. Each node is reloaded, children replaced, whenever it is
 * about to expand, and updateTree reloads the root.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.openapi.Disposable
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class FileSystemTree(private val rootLabel: String, private val listDirectory: (String) -> String) :
  JTree(DefaultMutableTreeNode(rootLabel)), Disposable {
  private class Entry(val path: String, val name: String) {
    override fun toString(): String = name
  }

  private val root get() = model.root as DefaultMutableTreeNode

  init {
    addTreeWillExpandListener(object : TreeWillExpandListener {
      override fun treeWillExpand(event: TreeExpansionEvent) = load(event.path.lastPathComponent as DefaultMutableTreeNode)
      override fun treeWillCollapse(event: TreeExpansionEvent) {}
    })
    updateTree()
  }

  fun updateTree() {
    root.userObject = Entry("/", rootLabel)
    load(root)
    expandPath(TreePath(root))
  }

  val topLevelNames: List<String> get() = root.children().toList().map { it.toString() }

  private fun load(node: DefaultMutableTreeNode) {
    val directory = (node.userObject as Entry).path
    node.removeAllChildren()
    // Skips blank lines and the ./ and ../ entries, then sorts the rest, e.g. "b/", "a" and "./"
    // give a file a and a directory b.
    for (name in listDirectory(directory).lines().filter { it.isNotEmpty() && it != "./" && it != "../" }.sorted()) {
      val isDirectory = name.endsWith("/")
      // Joins the parent path and the name without doubled slashes, e.g. / and etc/ give /etc.
      val child = DefaultMutableTreeNode(Entry(directory.trimEnd('/') + "/" + name.trimEnd('/'), name.trimEnd('/')), isDirectory)
      // The placeholder child makes a directory expandable, so the will-expand listener fires and
      // loads the real entries.
      if (isDirectory) child.add(DefaultMutableTreeNode("…"))
      node.add(child)
    }
    (model as DefaultTreeModel).nodeStructureChanged(node)
  }

  override fun dispose() {
    root.removeAllChildren()
  }
}
