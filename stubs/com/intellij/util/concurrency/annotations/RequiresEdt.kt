// Stand-in for the IDE platform: marks code meant for the event dispatch thread; nothing is checked.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresEdt(val generateAssertion: Boolean = true)
