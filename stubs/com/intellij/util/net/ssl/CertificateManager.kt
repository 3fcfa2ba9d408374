// Stand-in for the IDE platform: the SSL context of the JVM's default trust store.
package com.intellij.util.net.ssl

import javax.net.ssl.SSLContext

class CertificateManager private constructor() {
  /**
   * The platform's context also trusts certificates accepted in the IDE; this one does not.
   */
  val sslContext: SSLContext get() = SSLContext.getDefault()

  companion object {
    private val instance = CertificateManager()
    @JvmStatic fun getInstance(): CertificateManager = instance
  }
}
