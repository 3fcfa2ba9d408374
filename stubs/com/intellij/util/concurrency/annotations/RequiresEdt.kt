// Stand-in for the IDE platform: an annotation, not checked.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresEdt(val generateAssertion: Boolean = true)
