/*
 * One environment variable's name and value, compared by value.
 */
package com.intellij.docker.agent.settings

data class DockerEnvVarImpl(val name: String, val value: String)
