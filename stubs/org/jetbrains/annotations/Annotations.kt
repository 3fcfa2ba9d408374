// Stand-in for the IDE platform: the annotations the plug-in uses, without checks.
package org.jetbrains.annotations

import kotlin.annotation.AnnotationTarget.*

@Target(CLASS, FUNCTION, PROPERTY, FIELD, CONSTRUCTOR, TYPE, VALUE_PARAMETER)
annotation class Nls

class ApiStatus {
  @Target(CLASS, FUNCTION, PROPERTY, FIELD, CONSTRUCTOR)
  annotation class Internal
}
