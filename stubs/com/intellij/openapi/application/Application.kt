// Stand-in for the IDE platform: the application, which loads a plug-in descriptor.
package com.intellij.openapi.application

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.platform.eel.provider.EelInitialization
import com.intellij.platform.eel.provider.EelProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.w3c.dom.Element
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application : ComponentManagerEx() {
  fun loadPlugin(descriptor: String = "META-INF/plugin.xml") {
    val stream = javaClass.classLoader.getResourceAsStream(descriptor) ?: error("No $descriptor")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    fun elements(tag: String) = root.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
    fun create(className: String): Any =
      Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    elements("action").forEach {
      val action = create(it.getAttribute("class")) as AnAction
      it.getAttribute("text").ifEmpty { null }?.let { text -> action.templatePresentation.text = text }
      ActionManager.getInstance().registerAction(it.getAttribute("id"), action)
    }
    elements("eelProvider").forEach { EelInitialization.providers += create(it.getAttribute("implementation")) as EelProvider }
    elements("listener").map { create(it.getAttribute("class")) }.filterIsInstance<AppLifecycleListener>().forEach { it.appStarted() }
  }
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic fun getApplication(): Application = instance
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !SwingUtilities.isEventDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

class ModalityState private constructor() {
  companion object {
    @JvmStatic fun current(): ModalityState = ModalityState()
  }
}

/**
 * Gives an empty context, so no modality reaches the coroutine, unlike the platform, whose element
 * carries the modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
