// Stand-in for the IDE platform: thrown when a running task is cancelled.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
