// Stand-in for Datadog's Android SDK v1 (com.datadog.android), which no registry here serves; the Datadog
// service is not rebuilt. Initialisation keeps what it is given, the first time only, and can be read back.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

enum class DatadogSite { US1 }

object Datadog {
  var credentials: Credentials? = null
    private set
  var configuration: Configuration? = null
    private set
  var trackingConsent: TrackingConsent? = null
    private set
  var verbosity = Int.MAX_VALUE
    private set

  /**
   * The context is ignored here; Datadog's SDK sets up with it.
   */
  @JvmStatic
  fun initialize(context: Context, credentials: Credentials, configuration: Configuration, trackingConsent: TrackingConsent) {
    if (this.credentials != null) return
    this.credentials = credentials
    this.configuration = configuration
    this.trackingConsent = trackingConsent
  }

  @JvmStatic
  fun setVerbosity(priority: Int) {
    verbosity = priority
  }
}
