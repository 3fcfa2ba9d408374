// Stand-in for the IDE platform: told when the application has started.
package com.intellij.ide

interface AppLifecycleListener {
  fun appStarted() {}
}
