/*
 * Application service that wraps the coroutine scope supplied by the platform. Plugin code uses it
 * to launch work, or to make child scopes whose jobs are children of that scope, so they are
 * cancelled together with it.
 */
package com.intellij.docker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@Service
class DockerMainCoroutineScopeHolder(val scope: CoroutineScope) {
  fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

  /**
   * The child inherits the scope's context plus any overrides in context. The new Job, parented to
   * the scope's Job, replaces any Job in context. In supervisor mode, one failing child does not
   * cancel its siblings.
   */
  fun createChildScope(context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
    val parent = scope.coroutineContext[Job]
    return CoroutineScope(scope.coroutineContext + context + if (supervisor) SupervisorJob(parent) else Job(parent))
  }

  companion object {
    @JvmStatic fun getInstance(): DockerMainCoroutineScopeHolder = service()
  }
}
