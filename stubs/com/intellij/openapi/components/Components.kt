// Stand-in for the IDE platform: service containers for the application and projects.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

open class ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(cls: Class<T>): T = cls.cast(services[cls] ?: synchronized(services) {
    services.getOrPut(cls) {
      val constructor = cls.declaredConstructors.minBy { it.parameterCount }.apply { isAccessible = true }
      val reportError = CoroutineExceptionHandler { _, t -> Logger.getInstance(cls).error(t.message ?: "$t") }
      val args = constructor.parameterTypes.map {
        if (it == CoroutineScope::class.java) CoroutineScope(SupervisorJob() + Dispatchers.Default + reportError) else this
      }
      constructor.newInstance(*args.toTypedArray())
    }
  })
}

open class ComponentManagerEx : ComponentManager() {
  suspend fun <T : Any> getServiceAsync(cls: Class<T>): T = getService(cls)
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
