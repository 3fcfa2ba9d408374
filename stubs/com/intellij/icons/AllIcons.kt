// Stand-in for the IDE platform: blank placeholder icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class BlankIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object Actions {
    /**
     * Refresh is a 16×16 icon that paints nothing, unlike the platform's, which draws an image.
     */
    @JvmField val Refresh: Icon = BlankIcon("Refresh")
  }
}
