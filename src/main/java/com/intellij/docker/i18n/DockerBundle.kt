/*
 * Message bundle that loads the plugin's localized strings from the messages.DockerBundle
 * resource.
 */
package com.intellij.docker.i18n

import com.intellij.AbstractBundle

object DockerBundle : AbstractBundle("messages.DockerBundle")
