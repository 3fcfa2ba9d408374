/*
 * Defines a closed set of container states, each giving a localized tooltip text and an icon.
 * Because both interfaces are sealed, a `when` over a status can list every case: Running,
 * Healthy, CheckHealthy and Unhealthy under Up, plus Stopped and Paused. Texts are Suppliers from
 * DockerBundle, so the message is read when asked for. Icons come from getContainerIcon with the
 * status itself, recomputed on every access.
 */
package com.intellij.docker

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.getContainerIcon
import java.util.function.Supplier
import javax.swing.Icon

sealed interface DockerContainerStatus : DockerStatus {

  /**
   * Groups the states of a started container: plain running or one of three health-check results.
   */
  sealed interface Up : DockerContainerStatus {
    /**
     * Running overrides no description, unlike the three health states below, and keeps what
     * DockerStatus gives.
     */
    class Running : Up {
      override val text: Supplier<String> = DockerBundle.messagePointer("Container.running.status.tooltip")
      override val icon: Icon get() = getContainerIcon(this)
    }

    class Healthy : Up {
      override val description: Supplier<String> = DockerBundle.messagePointer("Container.health.status.healthy")
      override val text: Supplier<String> = DockerBundle.messagePointer("Container.healthy.status.tooltip")
      override val icon: Icon get() = getContainerIcon(this)
    }

    /**
     * Maps to the "starting" health message, meaning the health check has not yet settled.
     */
    class CheckHealthy : Up {
      override val description: Supplier<String> = DockerBundle.messagePointer("Container.health.status.starting")
      override val text: Supplier<String> = DockerBundle.messagePointer("Container.check.health.status.tooltip")
      override val icon: Icon get() = getContainerIcon(this)
    }

    class Unhealthy : Up {
      override val description: Supplier<String> = DockerBundle.messagePointer("Container.health.status.unhealthy")
      override val text: Supplier<String> = DockerBundle.messagePointer("Container.unhealthy.status.tooltip")
      override val icon: Icon get() = getContainerIcon(this)
    }
  }

  /**
   * Like Paused, this sits outside Up, so code that tests for Up treats it as not started.
   */
  class Stopped : DockerContainerStatus {
    override val text: Supplier<String> = DockerBundle.messagePointer("Container.stopped.status.tooltip")
    override val icon: Icon get() = getContainerIcon(this)
  }

  class Paused : DockerContainerStatus {
    override val text: Supplier<String> = DockerBundle.messagePointer("Container.paused.status.tooltip")
    override val icon: Icon get() = getContainerIcon(this)
  }
}
