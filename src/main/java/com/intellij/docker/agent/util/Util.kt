/*
 * filterBlank drops blank strings; nullize maps both null and an empty list to null.
 */
package com.intellij.docker.agent.util

fun List<String>.filterBlank(): List<String> = filter { it.isNotBlank() }

fun <T> List<T>?.nullize(): List<T>? = if (isNullOrEmpty()) null else this
