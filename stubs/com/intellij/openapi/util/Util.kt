// Stand-in for the IDE platform: keys, user data, disposables and references.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap
import kotlin.annotation.AnnotationTarget.*

@Target(CLASS, FUNCTION, PROPERTY, FIELD, TYPE, VALUE_PARAMETER, LOCAL_VARIABLE, EXPRESSION)
@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe

class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val map = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = map[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) map.remove(key) else map[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = map.putIfAbsent(key, value) as T? ?: value
}

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }

class Ref<T>(private var value: T) {
  fun get(): T = value
  fun set(value: T) { this.value = value }
}

object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic fun newDisposable(): Disposable = Disposable { }

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    children.computeIfAbsent(parent) { mutableListOf() }.add(child)
  }

  /**
   * A child disposed on its own stays in its parent's list here and is disposed again with it,
   * whereas the platform disposes each object once.
   */
  @JvmStatic fun dispose(disposable: Disposable) {
    children.remove(disposable)?.reversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

object SystemInfo {
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}


