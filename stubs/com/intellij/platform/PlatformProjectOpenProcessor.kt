// Stand-in for the IDE platform: project-opening options.
package com.intellij.platform

import com.intellij.ide.impl.OpenProjectTask
import java.nio.file.Path

object PlatformProjectOpenProcessor {
  @JvmStatic fun configureToOpenDotIdeaOrCreateNewIfNotExists(builder: OpenProjectTask.Builder, projectDir: Path, projectName: String?) {
    builder.createIfMissing = true
  }
}
